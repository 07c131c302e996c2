/*
 * Runs the normal launch path against a local server that has one link code registered. It then
 * prints the loaded config page URL, the class bound as AndroidBridge, the getConfig payload and
 * the last JavaScript evaluated, and stops the server. It asserts nothing, so it only shows the
 * output.
 */
package com.peldador.communitywidget

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start here: starts the community server stand-in, launches MainActivity as Android
 * does and prints what it shows.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchExample {
    @Test
    fun start() {
        val server = startServer()
        server.registerLinkCode("0123456789abcdef", "streamfan")
        println("Community server stand-in: -Dcommunitywidget.apiBase=${server.baseUrl}")
        println("Link code registered: 0123456789abcdef (user streamfan)")
        val activity = launch()
        val web = shadowOf(activity.configWebView())
        println("Loaded page:    ${web.lastLoadedUrl}")
        println("AndroidBridge:  ${web.getJavascriptInterface("AndroidBridge")?.javaClass?.name}")
        println("getConfig():    ${activity.bridge().getConfig()}")
        println("JavaScript run: ${web.lastEvaluatedJavascript}")
        server.stop()
    }
}
