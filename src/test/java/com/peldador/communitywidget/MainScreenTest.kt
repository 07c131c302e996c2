/*
 * Calls ConfigJsBridge methods directly, as the config page would, and checks the effects on
 * PrefsStore, the window theme, started activities, toasts and the queue of service starts. Tests
 * call idle before checking side effects that the bridge queues. An overlay service is created for
 * each test and destroyed in the After method.
 */
package com.peldador.communitywidget

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

/** Jobs 2, 3, 15, 16, 17 and 20, through the bridge the page reaches as AndroidBridge. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val activity = launch(overlaysAllowed = false)
    private val bridge = activity.bridge()
    /**
     * Tests that need the overlay stopped destroy this service first.
     */
    private val service = overlayService()

    @After
    fun stopService() = service.destroy().let { }

    /**
     * Takes the next queued service start off the queue and returns its action, or null when
     * nothing was started.
     */
    private fun nextServiceAction() = shadowOf(app()).nextStartedService?.action

    @Test
    fun submitConfigClampsTrimsAndCapsAndKeepsAbsentKeys() {
        // Worked example: the null twitchUsername keeps viewer, and activeCharacter is trimmed to
        // cat. The list drops the blank and is capped at six, giving a to f. The string "400" is
        // clamped to 300, -80.9 truncates to -80, and the null opacity reads back as 100.
        prefs().save(AppConfig(twitchUsername = "viewer", activeCharacter = "tod"))
        bridge.submitConfig("""{"twitchUsername":null,"activeCharacter":" cat ","additionalCharacters":["a","b"," ","c","d","e","f","g","a"],
            "characterScale":"400","heightOffset":-80.9,"characterOpacity":null,"enableEffects":false}""")
        val saved = prefs().load()
        assertEquals("viewer", saved.twitchUsername)
        assertEquals("cat", saved.activeCharacter)
        assertEquals(listOf("a", "b", "c", "d", "e", "f"), saved.additionalCharacters)
        assertEquals(listOf(300, -80, 100), listOf(saved.characterScale, saved.heightOffset, saved.characterOpacity))
        assertFalse(saved.enableEffects)
        idle()
        // Because the overlay service is running, the save sends it ACTION_RELOAD.
        assertEquals(OverlayService.ACTION_RELOAD, nextServiceAction())
    }

    @Test
    fun submitConfigStopsOverlayWithNoMascotAndIgnoresOtherChanges() {
        prefs().save(AppConfig(activeCharacter = "tod"))
        // A save that only hides the overlay sends nothing, but clearing the active character
        // sends ACTION_STOP and tells the page the overlay is off.
        bridge.submitConfig("""{"overlayVisible":false}""")
        idle()
        assertNull(nextServiceAction())
        bridge.submitConfig("""{"activeCharacter":""}""")
        idle()
        assertEquals(OverlayService.ACTION_STOP, nextServiceAction())
        assertEquals("window.onOverlayState && window.onOverlayState(false);", shadowOf(activity.configWebView()).lastEvaluatedJavascript)
    }

    @Test
    fun submitConfigWithBadJsonKeepsStoreAndShowsToast() {
        prefs().save(AppConfig(activeCharacter = "tod", characterScale = 150))
        // Invalid JSON leaves every stored value as it was and shows a toast starting with Config
        // error.
        bridge.submitConfig("{not json")
        idle()
        assertEquals(AppConfig(activeCharacter = "tod", characterScale = 150), prefs().load())
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Config error"))
    }

    @Test
    fun setDarkModeSavesAndAppliesTheme() {
        // Dark mode gives a black status bar, and light mode uses pink_primary.
        bridge.setDarkMode(true)
        idle()
        assertTrue(prefs().load().darkMode)
        assertEquals(0xFF000000.toInt(), activity.window.statusBarColor)
        bridge.setDarkMode(false)
        idle()
        assertEquals(activity.getColor(R.color.pink_primary), activity.window.statusBarColor)
    }

    @Test
    fun openExternalStartsBrowsableViewIntent() {
        // The URL is trimmed and opened as a browsable VIEW intent, so the in-app browser stays
        // closed.
        bridge.openExternal(" https://example.org/page ")
        idle()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.org/page", started.dataString)
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertFalse(activity.isInAppBrowserOpen())
    }

    @Test
    fun openExternalFallsBackToInAppBrowserAndBackClosesIt() {
        // checkActivities makes intents that no activity handles fail, so the bridge falls back to
        // the in-app browser. Back first navigates inside that browser, then hides it and loads
        // about:blank.
        shadowOf(app()).checkActivities(true)
        bridge.openExternal("https://example.org/")
        idle()
        assertTrue(activity.isInAppBrowserOpen())
        val browser = shadowOf(activity.findViewById<android.webkit.WebView>(R.id.browserWebView))
        assertEquals("https://example.org/", browser.lastLoadedUrl)
        browser.setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, browser.goBackInvocations)
        browser.setCanGoBack(false)
        activity.onBackPressed()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.inAppBrowser).visibility)
        assertEquals("about:blank", browser.lastLoadedUrl)
    }

    @Test
    fun overlayPermissionIsReadAndRequested() {
        // Permission is denied here, and the request opens the system overlay settings for this
        // package.
        assertFalse(bridge.canDrawOverlays())
        bridge.requestOverlayPermission()
        idle()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.action)
        assertEquals("package:com.peldador.communitywidget", started.dataString)
    }

    @Test
    fun startOverlayIsRefusedWithoutMascotOrPermission() {
        service.destroy()
        prefs().save(AppConfig(overlayVisible = false))
        bridge.startOverlay()
        idle()
        assertEquals("Select at least one character", ShadowToast.getTextOfLatestToast())
        prefs().save(AppConfig(activeCharacter = "tod", overlayVisible = false))
        bridge.startOverlay()
        idle()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivity.action)
        assertFalse(prefs().load().overlayVisible)
        assertNull(nextServiceAction())
    }

    @Test
    fun startAndStopOverlayFromThePage() {
        service.destroy()
        prefs().save(AppConfig(activeCharacter = "tod", overlayVisible = false))
        // isOverlayRunning stays false after the start is queued and turns true only once the
        // service is created, so it follows the live service rather than the saved flag.
        ShadowSettings.setCanDrawOverlays(true)
        bridge.startOverlay()
        idle()
        assertTrue(prefs().load().overlayVisible)
        assertEquals(OverlayService.ACTION_START, nextServiceAction())
        assertFalse(bridge.isOverlayRunning())
        val running = overlayService()
        assertTrue(bridge.isOverlayRunning())
        bridge.stopOverlay()
        idle()
        assertFalse(prefs().load().overlayVisible)
        assertEquals(OverlayService.ACTION_STOP, nextServiceAction())
        running.destroy()
    }

    @Test
    fun networkAvailability() {
        // The network counts as available while the active network has internet capability, and
        // not after the shadow marks the default network inactive.
        val cm = app().getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        assertTrue(bridge.isNetworkAvailable())
        shadowOf(cm).setDefaultNetworkActive(false)
        assertFalse(bridge.isNetworkAvailable())
    }
}
