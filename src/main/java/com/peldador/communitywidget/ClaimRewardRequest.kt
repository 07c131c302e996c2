/*
 * Claims the constructor's reward type through ApiClient with each call's access value.
 */
package com.peldador.communitywidget

internal class ClaimRewardRequest(
    private val rewardType: String,
) {
    suspend operator fun invoke(access: String): ApiClient.ApiJsonResult {
        return ApiClient.claimReward(access, rewardType)
    }
}
