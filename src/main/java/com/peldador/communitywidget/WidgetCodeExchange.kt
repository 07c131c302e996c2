/*
 * Exchanges the code through ApiClient, saves the returned username and device tokens to the
 * bridge prefs, builds a JSON reply, and delivers it to the bridge activity on the main
 * dispatcher.
 */
package com.peldador.communitywidget

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class WidgetCodeExchange(
    private val code: String,
    private val bridge: ConfigJsBridge,
) {
    suspend operator fun invoke() {
        val result = ApiClient.exchangeWidgetCode(code)
        // Prefs are written only when a non-blank username came back; missing tokens are stored as
        // empty strings.
        if (result.success && !result.twitchUsername.isNullOrBlank()) {
            val cur = bridge.prefs.load()
            bridge.prefs.save(
                cur.copy(
                    twitchUsername = result.twitchUsername.trim(),
                    deviceAccessToken = result.accessToken?.trim().orEmpty(),
                    deviceRefreshToken = result.refreshToken?.trim().orEmpty(),
                ),
            )
        }

        val json = JSONObject()
        json.put("success", result.success)
        // has_device_auth reports whether a non-blank access token was returned.
        if (result.success && result.twitchUsername != null) {
            json.put(
                "data",
                JSONObject()
                    .put("twitch_username", result.twitchUsername)
                    .put(
                        "has_device_auth",
                        !result.accessToken.isNullOrBlank(),
                    ),
            )
        } else {
            // Missing error text falls back to a fixed message; debug is added only when it is
            // non-blank.
            json.put("error", result.error ?: "Unknown error")
            if (!result.debug.isNullOrBlank()) json.put("debug", result.debug)
        }

        withContext(Dispatchers.Main) {
            bridge.activity.deliverExchangeResult(json.toString())
        }
    }
}
