/*
 * Passes the access token and this request's fixed case type to ApiClient.openCase.
 */
package com.peldador.communitywidget

internal class CaseOpenRequest(private val caseType: String) {
    suspend fun run(access: String): ApiClient.ApiJsonResult =
        ApiClient.openCase(access, caseType)
}
