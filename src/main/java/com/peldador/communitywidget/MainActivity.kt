/*
 * Hosts a bundled HTML config page in a WebView and links it both ways: page scripts call the
 * ConfigJsBridge exposed as AndroidBridge, and the activity sends results back by running calls to
 * optional window callbacks. A second WebView inside an overlay view serves as an in-app browser.
 * The back button walks that browser's history first, then the config page's history. The activity
 * also starts, reloads or stops OverlayService with intents, and tells the page whether the
 * service is running after each page load and on each resume.
 */
package com.peldador.communitywidget

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

class MainActivity : AppCompatActivity() {
    private lateinit var prefs: PrefsStore
    private lateinit var bridge: ConfigJsBridge
    /**
     * Set in onCreate. applyUiTheme and onBackPressed check isInitialized before using it; the
     * other methods assume onCreate has already run.
     */
    private lateinit var webView: WebView
    /**
     * Its visibility is the only record of whether the in-app browser is open.
     */
    private lateinit var browserOverlay: View
    private lateinit var browserWebView: WebView
    private lateinit var browserTitle: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = PrefsStore(this)
        // Runs before setContentView and before webView is set, so only the window colours change
        // here.
        applyUiTheme(prefs.load().darkMode)
        setContentView(R.layout.activity_main)
        bridge = ConfigJsBridge(this, prefs, lifecycleScope)
        webView = findViewById(R.id.configWebView)
        browserOverlay = findViewById(R.id.inAppBrowser)
        browserWebView = findViewById(R.id.browserWebView)
        browserTitle = findViewById(R.id.browserTitle)

        findViewById<View>(R.id.browserCloseBtn).setOnClickListener { closeInAppBrowser() }

        // Runs again now that the views exist, so this time the root view and webView also get the
        // background colour.
        applyUiTheme(prefs.load().darkMode)
        webView.overScrollMode = View.OVER_SCROLL_NEVER
        webView.isHorizontalScrollBarEnabled = false
        webView.isVerticalScrollBarEnabled = false
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.mediaPlaybackRequiresUserGesture = false
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true
        webView.webChromeClient = WebChromeClient()
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                // The overlay state is sent on every finished load, including reloads. This way
                // the page gets it even if onResume fired before the page's callbacks existed.
                notifyOverlayState(OverlayService.isRunning())
            }
        }
        // Added before loadUrl so that AndroidBridge is visible to the page's scripts from their
        // first run.
        webView.addJavascriptInterface(bridge, "AndroidBridge")
        webView.loadUrl("file:///android_asset/www/config.html")

        browserWebView.setBackgroundColor(Color.WHITE)
        browserWebView.settings.javaScriptEnabled = true
        browserWebView.settings.domStorageEnabled = true
        browserWebView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        browserWebView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        browserWebView.webChromeClient = WebChromeClient()
        browserWebView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                // A blank or missing title keeps the previous text, which is the default label set
                // when the browser opened.
                val title = view?.title?.trim().orEmpty()
                if (title.isNotEmpty()) browserTitle.text = title
            }
        }

        val config = prefs.load()
        // Auto-start needs both the overlay permission and at least one mascotte. overlayVisible
        // is saved as true first, then the service is started without a restart.
        if (Settings.canDrawOverlays(this) && config.mascottes().isNotEmpty()) {
            if (!config.overlayVisible) {
                prefs.save(config.copy(overlayVisible = true))
            }
            ensureOverlayRunning(false)
        }
    }

    fun openInAppBrowser(url: String) {
        val target = url.trim()
        if (target.isEmpty()) return
        browserTitle.text = "PeldaDor"
        browserOverlay.visibility = View.VISIBLE
        browserWebView.loadUrl(target)
    }

    fun closeInAppBrowser() {
        // Does nothing when the browser is already closed, so repeated close clicks or back
        // presses have no effect.
        if (browserOverlay.visibility != View.VISIBLE) return
        browserOverlay.visibility = View.GONE
        // Replaces the visited page with a blank one, so reopening the browser doesn't show the
        // old page.
        browserWebView.loadUrl("about:blank")
        browserTitle.text = "PeldaDor"
    }

    /**
     * Returns false instead of throwing when browserOverlay has not been set yet.
     */
    fun isInAppBrowserOpen(): Boolean =
        ::browserOverlay.isInitialized && browserOverlay.visibility == View.VISIBLE

    /** Applique fond Android + webview selon mode sombre. */
    fun applyUiTheme(dark: Boolean) {
        // Dark mode is black everywhere. Light mode uses white plus pink_primary for the status
        // bar. The navigation bar is black in both modes.
        val bg = if (dark) Color.BLACK else Color.WHITE
        window.setBackgroundDrawable(ColorDrawable(bg))
        window.statusBarColor = if (dark) Color.BLACK else ContextCompat.getColor(this, R.color.pink_primary)
        window.navigationBarColor = Color.BLACK
        if (::webView.isInitialized) {
            findViewById<View>(R.id.root).setBackgroundColor(bg)
            webView.setBackgroundColor(bg)
        }
    }

    override fun onResume() {
        super.onResume()
        notifyOverlayState(OverlayService.isRunning())
        // The && guard makes this a no-op when the page doesn't define onAndroidResume.
        webView.evaluateJavascript("window.onAndroidResume && window.onAndroidResume();", null)
    }

    /**
     * Each deliver method pastes json into the script text unchanged, so it must already be a
     * valid JavaScript expression such as a JSON object. The call is skipped if the page lacks the
     * callback.
     */
    fun deliverExchangeResult(json: String) {
        webView.evaluateJavascript(
            "window.onExchangeWidgetCodeResult && window.onExchangeWidgetCodeResult($json);",
            null
        )
    }

    fun deliverRewardsResult(json: String) {
        webView.evaluateJavascript(
            "window.onRewardsResult && window.onRewardsResult($json);",
            null
        )
    }

    fun deliverCaseInventoryResult(json: String) {
        webView.evaluateJavascript(
            "window.onCaseInventoryResult && window.onCaseInventoryResult($json);",
            null
        )
    }

    fun deliverCharacterRaritiesResult(json: String) {
        webView.evaluateJavascript(
            "window.onCharacterRaritiesResult && window.onCharacterRaritiesResult($json);",
            null
        )
    }

    fun deliverToggleFavoriteResult(json: String) {
        webView.evaluateJavascript(
            "window.onToggleFavoriteResult && window.onToggleFavoriteResult($json);",
            null
        )
    }

    fun deliverColorSettingsSaveResult(json: String) {
        webView.evaluateJavascript(
            "window.onColorSettingsSaveResult && window.onColorSettingsSaveResult($json);",
            null
        )
    }

    fun deliverOpenCaseResult(json: String) {
        webView.evaluateJavascript(
            "window.onOpenCaseResult && window.onOpenCaseResult($json);",
            null
        )
    }

    fun deliverClaimResult(json: String) {
        webView.evaluateJavascript(
            "window.onClaimRewardResult && window.onClaimRewardResult($json);",
            null
        )
    }

    fun notifyOverlayState(running: Boolean) {
        // The flag is written into the script as a literal true or false.
        webView.evaluateJavascript(
            "window.onOverlayState && window.onOverlayState(${if (running) "true" else "false"});",
            null
        )
    }

    fun ensureOverlayRunning(restart: Boolean) {
        // If the service is running and no restart is asked, nothing happens. If it is running and
        // a restart is asked, ACTION_RELOAD is sent. If it is not running, ACTION_START is sent
        // whatever restart is.
        if (OverlayService.isRunning() && !restart) return
        val intent = Intent(this, OverlayService::class.java).apply {
            action = if (OverlayService.isRunning() && restart)
                OverlayService.ACTION_RELOAD
            else
                OverlayService.ACTION_START
        }
        ContextCompat.startForegroundService(this, intent)
    }

    fun stopOverlay() {
        if (!OverlayService.isRunning()) return
        val intent = Intent(this, OverlayService::class.java).apply {
            action = OverlayService.ACTION_STOP
        }
        // The stop request is a plain startService intent carrying ACTION_STOP, sent only when the
        // service reports that it is running.
        startService(intent)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Order: browser history, then closing the browser, then config page history, then the
        // default back behaviour.
        if (isInAppBrowserOpen()) {
            if (browserWebView.canGoBack()) browserWebView.goBack() else closeInAppBrowser()
            return
        }
        if (::webView.isInitialized && webView.canGoBack()) {
            webView.goBack()
            return
        }
        super.onBackPressed()
    }
}
