/*
 * Hands the payload, serialized to a JSON string, to the bridge activity's color-save handler.
 */
package com.peldador.communitywidget

import org.json.JSONObject

internal class ColorSaveResultDelivery(private val bridge: ConfigJsBridge, private val payload: JSONObject) {
    fun run() {
        bridge.activity.deliverColorSettingsSaveResult(payload.toString())
    }
}
