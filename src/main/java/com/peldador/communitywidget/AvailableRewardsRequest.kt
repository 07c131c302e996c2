/*
 * Wraps one ApiClient call that fetches available rewards for an access token.
 */
package com.peldador.communitywidget

internal class AvailableRewardsRequest {
    suspend fun run(access: String): ApiClient.ApiJsonResult =
        ApiClient.getAvailableRewards(access)
}
