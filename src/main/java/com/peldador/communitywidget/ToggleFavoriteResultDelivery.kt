package com.peldador.communitywidget

import org.json.JSONObject

/** Delivers the toggle result back to MainActivity. */
fun deliverToggleFavoriteResult(bridge: ConfigJsBridge, payload: JSONObject) {
    // The activity receives the payload serialized as JSON text, not the object.
    bridge.activity.deliverToggleFavoriteResult(payload.toString())
}
