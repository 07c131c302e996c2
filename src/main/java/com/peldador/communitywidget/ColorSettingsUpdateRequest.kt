/*
 * Carries one color-settings update to ApiClient.updateColorSettings; ColorSettingsSave runs it
 * inside withAuthRetry.
 */
package com.peldador.communitywidget

internal class ColorSettingsUpdateRequest(
    private val name: String,
    private val hue: Int,
    private val contrast: Int,
    private val saturation: Int,
) {
    suspend fun run(access: String): ApiClient.ApiJsonResult =
        ApiClient.updateColorSettings(access, name, hue, contrast, saturation)
}
