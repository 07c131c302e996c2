/*
 * Passes the held JSON payload, as text, to the bridge activity's character rarities callback.
 */
package com.peldador.communitywidget

import org.json.JSONObject

internal class CharacterRaritiesDelivery(
    private val bridge: ConfigJsBridge,
    private val payload: JSONObject,
) {
    operator fun invoke() {
        bridge.activity.deliverCharacterRaritiesResult(payload.toString())
    }
}
