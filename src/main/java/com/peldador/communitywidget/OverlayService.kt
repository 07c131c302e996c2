/*
 * Runs a foreground service that places a transparent, touch-through WebView band along the bottom
 * of the screen and loads a bundled HTML page showing the configured characters. Intents sent to
 * onStartCommand drive it: start and reload build the window once, and after that push fresh
 * config into the page through JavaScript. Pause and resume suspend and restart the WebView, and
 * apply-colors forwards validated color values to the page. onPageFinished sets overlayPageReady;
 * config updates that arrive before then are flagged in pendingHotUpdate and replayed once the
 * page loads. The companion's isRunning flag and the PrefsStore config are the state shared across
 * these paths, and teardown runs on stop, on an empty character list, or in onDestroy.
 */
package com.peldador.communitywidget

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentCallbacks
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.core.app.NotificationCompat

import org.json.JSONArray
import org.json.JSONObject

/**
 * Mascotte(s) sur le bureau Android (overlay TYPE_APPLICATION_OVERLAY).
 * Charge assets/www/overlay.html.
 */
class OverlayService : Service() {

    /**
     * Action strings handled by onStartCommand; an intent with ACTION_START or with no action at
     * all takes the same show-overlay path.
     */
    companion object {
        const val ACTION_START = "com.peldador.communitywidget.OVERLAY_START"
        const val ACTION_STOP = "com.peldador.communitywidget.OVERLAY_STOP"
        const val ACTION_RELOAD = "com.peldador.communitywidget.OVERLAY_RELOAD"
        const val ACTION_PAUSE = "com.peldador.communitywidget.OVERLAY_PAUSE"
        const val ACTION_RESUME = "com.peldador.communitywidget.OVERLAY_RESUME"
        const val ACTION_APPLY_COLORS = "com.peldador.communitywidget.OVERLAY_APPLY_COLORS"

        /**
         * Extra keys carried only by ACTION_APPLY_COLORS intents, written by notifyColorSettings
         * and read back in applyColorSettingsHot.
         */
        private const val EXTRA_CHARACTER = "character"
        private const val EXTRA_HUE = "hue"
        private const val EXTRA_CONTRAST = "contrast"
        private const val EXTRA_SATURATION = "saturation"

        private const val CHANNEL_ID = "character_overlay"
        private const val NOTIFICATION_ID = 42

        @Volatile
        private var isRunning = false

        fun isRunning(): Boolean = isRunning

        /**
         * Sends color values to an overlay that is already running, using the same checks as
         * applyColorSettingsHot, so bad input is dropped silently. For example, hue 400 or a name
         * such as "my char" (which contains a space) returns without sending anything.
         */
        fun notifyColorSettings(
          context: Context,
          character: String,
          hue: Int,
          contrast: Int,
          saturation: Int
        ) {
            // Returning here means a color change never starts the service on its own.
            if (!isRunning()) return
            val clean = character.trim()
            if (clean.isEmpty() || clean.length > 50 || !clean.matches(Regex("^[a-zA-Z0-9_-]+$"))) return
            if (hue !in 0..360 || contrast !in 100..150 || saturation !in 0..200) return
            val intent = Intent(context, OverlayService::class.java).apply {
                action = ACTION_APPLY_COLORS
                putExtra(EXTRA_CHARACTER, clean)
                putExtra(EXTRA_HUE, hue)
                putExtra(EXTRA_CONTRAST, contrast)
                putExtra(EXTRA_SATURATION, saturation)
            }
            // The intent is delivered to onStartCommand of the running instance, which routes it
            // to applyColorSettingsHot.
            context.startService(intent)
        }
    }

    /**
     * Set in onCreate; configCallbacks and OverlayJsBridge both rely on it being initialized.
     */
    private lateinit var prefs: PrefsStore
    private var windowManager: WindowManager? = null
    private var overlayRoot: FrameLayout? = null
    private var webView: WebView? = null
    /**
     * True only after onPageFinished reports the overlay.html URL; reset on every fresh load and
     * on teardown.
     */
    private var overlayPageReady = false
    /**
     * Set when a config update arrives before the page is ready; onPageFinished clears it and
     * replays the update.
     */
    private var pendingHotUpdate = false
    private var screenReceiver: ScreenStateReceiver? = null

    /**
     * A rotation changes the real screen height, so the band height and alpha are recomputed while
     * a window exists.
     */
    private val configCallbacks = object : ComponentCallbacks {
        override fun onConfigurationChanged(newConfig: Configuration) {
            if (overlayRoot != null) updateBandHeight(prefs.load())
        }
        override fun onLowMemory() {}
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The notification channel is created before startForeground because the foreground
     * notification is posted on that channel.
     */
    override fun onCreate() {
        super.onCreate()
        prefs = PrefsStore(this)
        isRunning = true
        createNotificationChannel()
        startForeground(NOTIFICATION_ID, buildNotification())
        registerScreenReceiver()
        registerComponentCallbacks(configCallbacks)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // Reload checks the overlay permission again, because it can be revoked while the
            // service keeps running.
            ACTION_RELOAD -> {
                if (!Settings.canDrawOverlays(this)) {
                    isRunning = false
                    stopSelf()
                    return START_NOT_STICKY
                }
                isRunning = true
                showOrReloadOverlay()
                return START_STICKY
            }
            ACTION_STOP -> {
                // Persists overlayVisible = false before tearing down the window.
                prefs.save(prefs.load().copy(overlayVisible = false))
                tearDownOverlay()
                stopForeground(STOP_FOREGROUND_REMOVE)
                isRunning = false
                stopSelf()
                return START_NOT_STICKY
            }
            ACTION_PAUSE -> {
                // The page's pause hook runs while its timers are still live; pauseTimers then
                // suspends JavaScript timers for every WebView in the process.
                webView?.evaluateJavascript("window.onOverlayPause && window.onOverlayPause();", null)
                webView?.onPause()
                webView?.pauseTimers()
                return START_STICKY
            }
            ACTION_RESUME -> {
                webView?.resumeTimers()
                webView?.onResume()
                webView?.evaluateJavascript("window.onOverlayResume && window.onOverlayResume();", null)
                return START_STICKY
            }
            ACTION_APPLY_COLORS -> {
                // Colors are ignored while no window exists; the page-ready check happens inside
                // applyColorSettingsHot.
                if (!isRunning || overlayRoot == null || webView == null) return START_STICKY
                applyColorSettingsHot(intent)
                return START_STICKY
            }
            // Unknown actions return without touching the overlay.
            ACTION_START, null -> Unit
            else -> return START_STICKY
        }

        if (!Settings.canDrawOverlays(this)) {
            isRunning = false
            stopSelf()
            return START_NOT_STICKY
        }
        isRunning = true
        // A start request made while the window and WebView already exist changes nothing.
        if (overlayRoot != null && webView != null) {
            return START_STICKY
        }
        showOrReloadOverlay()
        return START_STICKY
    }

    override fun onDestroy() {
        tearDownOverlay()
        unregisterScreenReceiver()
        try { unregisterComponentCallbacks(configCallbacks) } catch (_: Exception) {}
        isRunning = false
        super.onDestroy()
    }

    /**
     * With an empty character list the service shuts itself down. The first call builds the window
     * and loads the page; later calls resize the band and either push config straight away or
     * defer it until the page is ready.
     */
    private fun showOrReloadOverlay() {
        val config = prefs.load()
        val mascottes = config.mascottes()
        if (mascottes.isEmpty()) {
            tearDownOverlay()
            stopForeground(STOP_FOREGROUND_REMOVE)
            isRunning = false
            stopSelf()
            return
        }

        if (overlayRoot == null) {
            attachOverlayWindow(config)
            loadOverlayContent(config, mascottes)
            return
        }

        updateBandHeight(config)
        if (overlayPageReady) {
            applyConfigHot(config, mascottes)
        } else {
            // onPageFinished will reload prefs and apply them, so no config is stored here.
            pendingHotUpdate = true
        }
    }

    private fun attachOverlayWindow(config: AppConfig) {
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        val realMetrics = DisplayMetrics()
        // The real metrics include the system bars, so the 65% cap in computeBandHeight is
        // measured against the full panel height.
        windowManager!!.defaultDisplay.getRealMetrics(realMetrics)
        val bandHeight = computeBandHeight(config, realMetrics.heightPixels)
        val root = LayoutInflater.from(this).inflate(R.layout.overlay_webview, null) as FrameLayout
        overlayRoot = root
        webView = root.findViewById(R.id.overlayWebView)
        webView!!.setBackgroundColor(Color.TRANSPARENT)
        webView!!.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            cacheMode = WebSettings.LOAD_DEFAULT
            allowFileAccess = true
            allowContentAccess = true
        }
        webView!!.webChromeClient = WebChromeClient()
        // Exposes markCharacterCached to page JavaScript as OverlayBridge.markCharacterCached.
        webView!!.addJavascriptInterface(OverlayJsBridge(), "OverlayBridge")
        webView!!.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                // Loading about:blank during teardown also fires onPageFinished, and the URL check
                // keeps the flag false in that case.
                overlayPageReady = !url.isNullOrBlank() && url != "about:blank" && url.contains("overlay.html")
                if (overlayPageReady && pendingHotUpdate) {
                    pendingHotUpdate = false
                    // Reads prefs again rather than reusing the config that caused the deferral,
                    // so the latest saved values win.
                    val latest = prefs.load()
                    val mascottes = latest.mascottes()
                    if (mascottes.isNotEmpty()) applyConfigHot(latest, mascottes)
                }
            }
        }

        // Fenêtre non focusable, traversée par les touches, sans limite d'écran
        val flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            // FLAG_NOT_TOUCHABLE lets every touch pass through to whatever is underneath, so the
            // page cannot receive input.
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED

        val params = WindowManager.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            bandHeight,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            flags,
            PixelFormat.TRANSLUCENT
        ).apply {
            // Anchored to the bottom-left corner at full width, so only the height changes when
            // the band is resized.
            gravity = Gravity.BOTTOM or Gravity.START
            x = 0
            y = 0
            alpha = windowAlpha(config)
        }
        windowManager!!.addView(root, params)
    }

    /**
     * Maps the 0–100 opacity to window alpha: 100 gives 1.0, 50 gives 0.5, 99 gives 0.99, and
     * anything below 20 is raised to 0.2.
     */
    private fun windowAlpha(config: AppConfig): Float {
        val pct = config.characterOpacity.coerceIn(0, 100)
        if (pct >= 100) return 1f
        return (pct / 100f).coerceIn(0.2f, 0.99f)
    }

    private fun updateBandHeight(config: AppConfig) {
        val root = overlayRoot ?: return
        val wm = windowManager ?: return
        val realMetrics = DisplayMetrics()
        wm.defaultDisplay.getRealMetrics(realMetrics)
        // Reuses the params object the window was added with and re-sends it through
        // updateViewLayout.
        val params = root.layoutParams as WindowManager.LayoutParams
        params.height = computeBandHeight(config, realMetrics.heightPixels)
        params.alpha = windowAlpha(config)
        wm.updateViewLayout(root, params)
    }

    /**
     * Height is 192 × scale + 220 + offset, with scale clamped to 0.2–3 and negative offsets
     * treated as 0. For example, scale 150 with offset 40 gives 288 + 220 + 40 = 548, which fits
     * within 280 and 65% of a 2400 px screen (1560). Scale 10 gives 258, which is raised to 280.
     */
    private fun computeBandHeight(config: AppConfig, screenHeight: Int): Int {
        val scale = (config.characterScale / 100f).coerceIn(0.2f, 3f)
        val offset = config.heightOffset.coerceAtLeast(0)
        return (192f * scale + 220f + offset).toInt().coerceIn(280, (screenHeight * 0.65f).toInt())
    }

    /**
     * Passes the whole config in the query string, with the character list as a URI-encoded JSON
     * array. keys is always an empty object, and the offset is sent unclamped, while
     * applyConfigHot clamps it to −80..150.
     */
    private fun loadOverlayContent(config: AppConfig, mascottes: List<String>) {
        overlayPageReady = false
        pendingHotUpdate = false
        val scale = (config.characterScale / 100.0).coerceIn(0.2, 3.0)
        val mascottesEncoded = Uri.encode(JSONArray(mascottes).toString())
        val mainEncoded = Uri.encode(config.activeCharacter)
        val username = config.twitchUsername.ifBlank { "Streamer" }
        val usernameEncoded = Uri.encode(username)
        val keysEncoded = Uri.encode(JSONObject().toString())
        val effects = if (config.enableEffects) "1" else "0"
        val offset = config.heightOffset
        val url = "file:///android_asset/www/overlay.html?" +
            "offset=$offset&scale=$scale" +
            "&effects=$effects" +
            "&mascottes=$mascottesEncoded" +
            "&mainCharacter=$mainEncoded" +
            "&username=$usernameEncoded" +
            "&keys=$keysEncoded"
        webView?.loadUrl(url)
    }

    /**
     * JSONObject.toString yields a valid JavaScript object literal, so the payload is inlined
     * directly; the && guard makes the call do nothing if the page has not defined the function.
     */
    private fun applyConfigHot(config: AppConfig, mascottes: List<String>) {
        val payload = JSONObject().apply {
            put("mascottes", JSONArray(mascottes))
            put("mainCharacter", config.activeCharacter)
            put("username", config.twitchUsername.ifBlank { "Streamer" })
            put("scale", (config.characterScale / 100.0).coerceIn(0.2, 3.0))
            put("effects", config.enableEffects)
            put("offset", config.heightOffset.coerceIn(-80, 150))
        }
        webView?.evaluateJavascript("window.applyOverlayUpdate && window.applyOverlayUpdate($payload);", null)
    }

    private fun applyColorSettingsHot(intent: Intent?) {
        // Checks page readiness as well, because a color update is not deferred the way a config
        // update is.
        if (intent == null || !overlayPageReady) return
        val character = intent.getStringExtra(EXTRA_CHARACTER)?.trim().orEmpty()
        if (character.isEmpty() || character.length > 50 || !character.matches(Regex("^[a-zA-Z0-9_-]+$"))) return
        // Int.MIN_VALUE as the default makes a missing extra fail the range check below.
        val hue = intent.getIntExtra(EXTRA_HUE, Int.MIN_VALUE)
        val contrast = intent.getIntExtra(EXTRA_CONTRAST, Int.MIN_VALUE)
        val saturation = intent.getIntExtra(EXTRA_SATURATION, Int.MIN_VALUE)
        if (hue !in 0..360 || contrast !in 100..150 || saturation !in 0..200) return
        val payload = JSONObject().apply {
            put("character", character)
            put("hue", hue)
            put("contrast", contrast)
            put("saturation", saturation)
        }
        webView?.evaluateJavascript(
            "window.applyOverlayColorUpdate && window.applyOverlayColorUpdate($payload);",
            null
        )
    }

    /**
     * Clears both readiness flags first, so a late onPageFinished cannot replay an update into a
     * destroyed view. Exceptions from the WebView and window calls are swallowed so the remaining
     * steps still run, and calling it again after the fields are nulled does nothing further.
     */
    private fun tearDownOverlay() {
        overlayPageReady = false
        pendingHotUpdate = false
        try {
            webView?.apply {
                stopLoading()
                loadUrl("about:blank")
                destroy()
            }
        } catch (_: Exception) {}
        webView = null
        try {
            val root = overlayRoot
            if (root != null && windowManager != null) {
                windowManager?.removeView(root)
            }
        } catch (_: Exception) {}
        overlayRoot = null
    }

    private fun registerScreenReceiver() {
        // The null check prevents registering the receiver twice.
        if (screenReceiver != null) return
        screenReceiver = ScreenStateReceiver().also { receiver ->
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_SCREEN_ON)
            }
            // From API 33 a runtime-registered receiver must declare whether it is exported; this
            // one is not.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                registerReceiver(receiver, filter)
            }
        }
    }

    private fun unregisterScreenReceiver() {
        try {
            screenReceiver?.let { unregisterReceiver(it) }
        } catch (_: Exception) {}
        // Cleared even if unregisterReceiver threw, so a later registerScreenReceiver can register
        // again.
        screenReceiver = null
    }

    private fun createNotificationChannel() {
        // Low importance keeps the ongoing notification quiet, and setShowBadge(false) hides the
        // launcher badge.
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.overlay_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(R.string.overlay_notification_text)
            setShowBadge(false)
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    private fun buildNotification(): Notification {
        val openApp = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Request codes 0 and 1 keep the two PendingIntents distinct, so FLAG_UPDATE_CURRENT does
        // not merge them; the hide action sends ACTION_STOP to this service.
        val stopIntent = PendingIntent.getService(
            this, 1,
            Intent(this, OverlayService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.overlay_notification_title))
            .setContentText(getString(R.string.overlay_notification_text))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(openApp)
            .setOngoing(true)
            .addAction(0, getString(R.string.action_hide_overlay), stopIntent)
            .addAction(0, getString(R.string.action_show_config), openApp)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    /**
     * Called from page JavaScript on a WebView background thread rather than the main thread; a
     * blank or null name is ignored, and anything else is trimmed and recorded in prefs.
     */
    private inner class OverlayJsBridge {
        @JavascriptInterface
        fun markCharacterCached(name: String?) {
            val clean = name?.trim().orEmpty()
            if (clean.isEmpty()) return
            prefs.markCharacterCached(clean)
        }
    }
}
