package com.peldador.communitywidget

import android.app.Application
import android.os.Looper
import android.webkit.WebView
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

fun app(): Application = RuntimeEnvironment.getApplication()

fun prefs() = PrefsStore(app())

/** Launches MainActivity as Android does, with drawing over other apps allowed or not. */
fun launch(overlaysAllowed: Boolean = true): MainActivity {
    ShadowSettings.setCanDrawOverlays(overlaysAllowed)
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

fun MainActivity.configWebView(): WebView = findViewById(R.id.configWebView)

/** The object the page reaches as AndroidBridge. */
fun MainActivity.bridge() = shadowOf(configWebView()).getJavascriptInterface("AndroidBridge") as ConfigJsBridge

/** Runs [request], then the main looper until the page is handed [callback]; returns its argument. */
fun MainActivity.answer(callback: String, request: () -> Unit): JSONObject {
    configWebView().evaluateJavascript("", null)
    request()
    val web = shadowOf(configWebView())
    val deadline = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        val js = web.lastEvaluatedJavascript.orEmpty()
        if (js.startsWith("window.$callback &&")) {
            return JSONObject(js.substringAfter("window.$callback(").removeSuffix(");"))
        }
        Thread.sleep(5)
    }
    throw AssertionError("no $callback; last JS: ${web.lastEvaluatedJavascript}")
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Creates OverlayService as Android does; the test destroys it. */
fun overlayService() = Robolectric.buildService(OverlayService::class.java).create()

/** Starts the community server stand-in and points ApiClient at it. */
fun startServer(accessTtlMillis: Long = 3_600_000) =
    com.peldador.communitywidget.stub.CommunityServerStub(accessTtlMillis).start()
        .also { System.setProperty("communitywidget.apiBase", it.baseUrl) }
