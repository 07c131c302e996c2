/*
 * Drives OverlayService by hand through a Robolectric service controller: it delivers intents with
 * startCommand and ends page loads by calling the WebView client's onPageFinished itself. The
 * window manager shadow lists the attached views, so tests read the single overlay window, its
 * WebView and the JavaScript last evaluated on it. Overlay permission is granted in setup, the
 * service is destroyed after each test, and the last test covers OverlayA11yService.
 */
package com.peldador.communitywidget

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.WindowManager
import android.webkit.WebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers

/** Jobs 18, 19 and 21: the overlay service, its page and the accessibility service. */
@RunWith(RobolectricTestRunner::class)
class OverlayServiceTest {
    /**
     * Permission is granted before any test sends ACTION_START.
     */
    private val controller = overlayService().also { ShadowSettings.setCanDrawOverlays(true) }
    private val service = controller.get()

    @After
    fun destroy() = controller.destroy().let { }

    /**
     * Runs onStartCommand at once with the given action and extras; nothing is queued.
     */
    private fun send(action: String, extras: Intent.() -> Unit = {}) =
        controller.withIntent(Intent(action).apply(extras)).startCommand(0, 1).let { }

    private fun windows() = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE)).views

    /**
     * single() fails the test if the service attached no window or more than one.
     */
    private fun webView() = windows().single().findViewById<WebView>(R.id.overlayWebView)

    private fun page() = shadowOf(webView())

    /**
     * The shadow WebView does not finish loading by itself, so this calls the client callback with
     * the last loaded URL to mark the page ready.
     */
    private fun pageFinished() = page().webViewClient.onPageFinished(webView(), page().lastLoadedUrl)

    private fun startWithPage(config: AppConfig = AppConfig(activeCharacter = "tod", additionalCharacters = listOf("cat"))) {
        prefs().save(config)
        send(OverlayService.ACTION_START)
        pageFinished()
    }

    @Test
    fun startShowsOverlayWindowWithMascotsAndNotification() {
        // The mascot list goes into the URL as encoded JSON, with the active character followed by
        // additionalCharacters, and the username goes in as a plain query parameter.
        startWithPage(AppConfig(activeCharacter = "tod", additionalCharacters = listOf("cat"), twitchUsername = "streamfan"))
        val params = windows().single().layoutParams as WindowManager.LayoutParams
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type)
        val url = page().lastLoadedUrl
        assertTrue(url, url.startsWith("file:///android_asset/www/overlay.html?"))
        assertTrue(url, url.contains("mascottes=" + Uri.encode("""["tod","cat"]""")) && url.contains("username=streamfan"))
        val notification = shadowOf(service).lastForegroundNotification
        // The Hide action sends ACTION_STOP back to the service, and tapping the notification
        // opens MainActivity.
        assertEquals(listOf("Hide", "Settings"), notification.actions.map { it.title.toString() })
        assertEquals(OverlayService.ACTION_STOP, shadowOf(notification.actions[0].actionIntent).savedIntent.action)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun reloadWaitsForThePageThenAppliesNewSettings() {
        // A reload before the page has finished evaluates nothing. Once onPageFinished runs, the
        // latest settings are sent, with characterScale 150 as scale 1.5. After that, a reload
        // goes straight to applyOverlayUpdate with the new mascot list and effects flag.
        prefs().save(AppConfig(activeCharacter = "tod"))
        send(OverlayService.ACTION_START)
        prefs().save(AppConfig(activeCharacter = "tod", characterScale = 150))
        send(OverlayService.ACTION_RELOAD)
        assertNull(page().lastEvaluatedJavascript)
        pageFinished()
        assertTrue(page().lastEvaluatedJavascript.contains(""""scale":1.5"""))
        prefs().save(AppConfig(activeCharacter = "owl", enableEffects = false))
        send(OverlayService.ACTION_RELOAD)
        val js = page().lastEvaluatedJavascript
        assertTrue(js, js.startsWith("window.applyOverlayUpdate") && js.contains(""""mascottes":["owl"]""") && js.contains(""""effects":false"""))
        assertTrue(js, js.contains(""""mainCharacter":"owl""""))
    }

    @Test
    fun stopSavesHiddenAndRemovesWindow() {
        startWithPage()
        // Stop saves overlayVisible false, removes the window and clears the running flag.
        send(OverlayService.ACTION_STOP)
        assertFalse(prefs().load().overlayVisible)
        assertTrue(windows().isEmpty())
        assertFalse(OverlayService.isRunning())
    }

    @Test
    fun noMascotStopsTheService() {
        // With no active character, the start stops the service itself and adds no window.
        prefs().save(AppConfig())
        send(OverlayService.ACTION_START)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(windows().isEmpty())
        assertFalse(OverlayService.isRunning())
    }

    @Test
    fun screenOffAndOnPauseAndResumeThePage() {
        startWithPage()
        // The screen receiver queues pause and resume commands, and each queued intent is fed back
        // into the service before the matching page call is checked.
        for ((broadcast, call) in listOf(Intent.ACTION_SCREEN_OFF to "onOverlayPause", Intent.ACTION_SCREEN_ON to "onOverlayResume")) {
            app().sendBroadcast(Intent(broadcast))
            idle()
            controller.withIntent(shadowOf(app()).nextStartedService).startCommand(0, 2)
            assertEquals("window.$call && window.$call();", page().lastEvaluatedJavascript)
        }
    }

    @Test
    fun applyColorsReachesThePageOnlyWithValidValues() {
        startWithPage()
        // Hue 400 is refused before any intent is queued, and an intent without contrast and
        // saturation never reaches the page. A valid call trims the character and passes all four
        // values to the page.
        OverlayService.notifyColorSettings(app(), "tod", 400, 120, 50)
        assertNull(shadowOf(app()).nextStartedService)
        send(OverlayService.ACTION_APPLY_COLORS) { putExtra("character", "tod"); putExtra("hue", 90) }
        assertNull(page().lastEvaluatedJavascript)
        OverlayService.notifyColorSettings(app(), " tod ", 90, 120, 50)
        controller.withIntent(shadowOf(app()).nextStartedService).startCommand(0, 2)
        assertEquals("""window.applyOverlayColorUpdate && window.applyOverlayColorUpdate({"character":"tod","hue":90,"contrast":120,"saturation":50});""",
            page().lastEvaluatedJavascript)
    }

    @Test
    fun cachedCharactersFromOverlayPageReachConfigPage() {
        startWithPage()
        val overlayBridge = page().getJavascriptInterface("OverlayBridge")
        // markCharacterCached is called by reflection, as the page would call it. The padded
        // duplicate tod and the empty name are skipped, so the config page reads ["tod","cat"].
        val mark = overlayBridge.javaClass.getMethod("markCharacterCached", String::class.java).apply { isAccessible = true }
        listOf(" tod ", "", "cat", "tod").forEach { mark.invoke(overlayBridge, it) }
        assertEquals("""["tod","cat"]""", launch().bridge().getCachedCharacters())
    }

    @Test
    fun accessibilityServiceReloadsRunningOverlayAndReadsSettings() {
        val a11y = Robolectric.buildService(OverlayA11yService::class.java).create().get()
        // onServiceConnected is protected on AccessibilityService, so it is invoked by reflection;
        // connecting queues ACTION_RELOAD.
        a11y.javaClass.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(a11y)
        assertEquals(OverlayService.ACTION_RELOAD, shadowOf(app()).nextStartedService.action)
        val enabled = Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        assertFalse(OverlayA11yService.isEnabled(app()))
        // isEnabled finds this package's entry in the colon-separated list of enabled services,
        // with the class name in either short or full form.
        for (name in listOf(".OverlayA11yService", "com.peldador.communitywidget.OverlayA11yService")) {
            Settings.Secure.putString(app().contentResolver, enabled, "other.app/.Service:com.peldador.communitywidget/$name")
            assertTrue(OverlayA11yService.isEnabled(app()))
        }
        assertTrue(OverlayA11yService.isRequiredForTouchPassthrough())
        // The service is required for touch passthrough at SDK 35 but not at 30; SDK_INT is then
        // set back to 35.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        assertFalse(OverlayA11yService.isRequiredForTouchPassthrough())
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }
}
