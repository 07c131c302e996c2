/*
 * Fetches case inventory for an access value, delegating to ApiClient.
 */
package com.peldador.communitywidget

internal class CaseInventoryRequest {
    suspend operator fun invoke(access: String): ApiClient.ApiJsonResult {
        return ApiClient.getCaseInventory(access)
    }
}
