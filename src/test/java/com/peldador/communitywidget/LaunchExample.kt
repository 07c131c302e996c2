package com.peldador.communitywidget

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's start here: launches MainActivity as Android does and prints what it shows. */
@RunWith(RobolectricTestRunner::class)
class LaunchExample {
    @Test
    fun start() {
        val activity = launch()
        val web = shadowOf(activity.configWebView())
        println("Loaded page:    ${web.lastLoadedUrl}")
        println("AndroidBridge:  ${web.getJavascriptInterface("AndroidBridge")?.javaClass?.name}")
        println("getConfig():    ${activity.bridge().getConfig()}")
        println("JavaScript run: ${web.lastEvaluatedJavascript}")
    }
}
