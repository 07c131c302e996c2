/*
 * Hands the payload, serialized to a JSON string, to the bridge activity's case-result handler.
 */
package com.peldador.communitywidget

import org.json.JSONObject

internal class CaseResultDelivery(private val bridge: ConfigJsBridge, private val payload: JSONObject) {
    fun run() {
        bridge.activity.deliverOpenCaseResult(payload.toString())
    }
}
