/*
 * Checks what launching MainActivity does with the saved settings: which page loads, which bridge
 * is bound, the status bar colour, and whether the overlay service is started.
 */
package com.peldador.communitywidget

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launchShowsConfigPageInSavedThemeAndStartsOverlay() {
        // overlayVisible is saved as false, yet the launch starts the overlay and stores true, so
        // a launch with a mascot and overlay permission turns the overlay on.
        prefs().save(AppConfig(activeCharacter = "tod", darkMode = true, overlayVisible = false))
        val activity = launch()
        val web = shadowOf(activity.configWebView())
        assertEquals("file:///android_asset/www/config.html", web.lastLoadedUrl)
        assertTrue(web.getJavascriptInterface("AndroidBridge") is ConfigJsBridge)
        assertEquals(0xFF000000.toInt(), activity.window.statusBarColor)
        assertEquals("window.onAndroidResume && window.onAndroidResume();", web.lastEvaluatedJavascript)
        assertEquals(OverlayService.ACTION_START, shadowOf(app()).nextStartedService.action)
        assertTrue(prefs().load().overlayVisible)
    }

    @Test
    fun launchWithoutOverlayPermissionOrMascotStartsNothing() {
        // Each launch lacks one precondition, first overlay permission and then an active
        // character, so no service start is queued.
        prefs().save(AppConfig(activeCharacter = "tod"))
        launch(overlaysAllowed = false)
        prefs().save(AppConfig())
        launch()
        assertNull(shadowOf(app()).nextStartedService)
    }
}
