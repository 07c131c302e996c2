/*
 * Parses the page's JSON, then rejects local guests and out-of-range values without a network
 * call; otherwise it sends the update through bridge.withAuthRetry. Every path ends in one result
 * JSON. On success the overlay is told first and the page gets the result afterwards, both on the
 * main thread.
 */
package com.peldador.communitywidget

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Saves color-overlay settings and pushes the saved values to the overlay.
 */
internal class ColorSettingsSave(
    private val json: String,
    private val bridge: ConfigJsBridge,
) {
    suspend fun run() {
        val obj = try { JSONObject(json) } catch (e: Exception) { null }
        val name = obj?.takeUnless { it.isNull("character") }?.optString("character", "")?.trim().orEmpty()
        // Int.MIN_VALUE lies outside every allowed range, so a missing or unparseable field fails
        // validation.
        val hue = obj?.optInt("hue", Int.MIN_VALUE) ?: Int.MIN_VALUE
        val contrast = obj?.optInt("contrast", Int.MIN_VALUE) ?: Int.MIN_VALUE
        val saturation = obj?.optInt("saturation", Int.MIN_VALUE) ?: Int.MIN_VALUE

        val result = when {
            // Guests are checked first, so they get needs_relink even when the values are invalid.
            bridge.guestEconomy.isLocalGuest() ->
                JSONObject().put("success", false)
                    .put("error", "Connect your account to save")
                    .put("needs_relink", true)

            // Example: name "Ann_2", hue 180, contrast 120, saturation 0 passes; "Ann 2" or
            // contrast 99 fails.
            name.isEmpty() || name.length > 50 ||
                !name.matches(Regex("^[a-zA-Z0-9_-]+$")) ||
                hue !in 0..360 || contrast !in 100..150 || saturation !in 0..200 ->
                JSONObject().put("success", false).put("error", "Invalid color values")

            else -> bridge.withAuthRetry { access ->
                ColorSettingsUpdateRequest(name, hue, contrast, saturation).run(access)
            }
        }

        if (result.optBoolean("success")) {
            val data = result.optJSONObject("data")
            // Values the server returns in data win; missing ones fall back to what was sent.
            val savedName = data?.optString("character")?.trim().orEmpty().ifEmpty { name }
            val savedHue = data?.optInt("hue", hue) ?: hue
            val savedContrast = data?.optInt("contrast", contrast) ?: contrast
            val savedSaturation = data?.optInt("saturation", saturation) ?: saturation
            withContext(Dispatchers.Main) {
                ColorOverlayNotifier(bridge, savedName, savedHue, savedContrast, savedSaturation).run()
            }
        }

        withContext(Dispatchers.Main) {
            ColorSaveResultDelivery(bridge, result).run()
        }
    }
}
