/*
 * Forwards saved color settings to OverlayService, using the bridge's activity as the context.
 */
package com.peldador.communitywidget

internal class ColorOverlayNotifier(
    private val bridge: ConfigJsBridge,
    private val savedName: String,
    private val savedHue: Int,
    private val savedContrast: Int,
    private val savedSaturation: Int,
) {
    /**
     * ColorSettingsSave calls this on the main thread, and only after a successful save.
     */
    fun run() {
        OverlayService.notifyColorSettings(
            bridge.activity,
            savedName,
            savedHue,
            savedContrast,
            savedSaturation,
        )
    }
}
