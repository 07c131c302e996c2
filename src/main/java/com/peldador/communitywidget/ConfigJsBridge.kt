/*
 * Connects a WebView page to the app: each JavascriptInterface method here is called from page
 * script, reads or writes the stored AppConfig through PrefsStore, and posts any activity or UI
 * work to the main thread. Network calls run as coroutines in the supplied scope. They either
 * answer from the local guest economy or go through withAuthRetry with the stored device token.
 * Their results are handed to a delivery object on Dispatchers.Main. Overlay start, stop and
 * restart decisions compare the stored config with OverlayService's running state.
 */
package com.peldador.communitywidget

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.webkit.JavascriptInterface
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class ConfigJsBridge(
    internal val activity: MainActivity,
    internal val prefs: PrefsStore,
    private val scope: CoroutineScope,
) {
    /**
     * Activity, theme, Toast and overlay calls are posted through this handler because
     * JavascriptInterface methods are invoked on a WebView background thread, not the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Checked on every fetch, open and claim call; while isLocalGuest() is true, those calls are
     * answered locally and no token is used.
     */
    internal val guestEconomy = GuestLocalEconomy(activity.applicationContext, prefs)

    @JavascriptInterface
    fun getConfig(): String = prefs.toJson()

    @JavascriptInterface
    fun setDarkMode(enabled: Boolean) {
        val config = prefs.load()
        // When the value is unchanged, the theme is still applied but nothing is written to prefs.
        if (config.darkMode == enabled) {
            mainHandler.post { activity.applyUiTheme(enabled) }
            return
        }

        prefs.save(config.copy(darkMode = enabled))
        mainHandler.post { activity.applyUiTheme(enabled) }
    }

    @JavascriptInterface
    fun submitConfig(json: String) {
        try {
            // Malformed JSON throws here; the catch below turns any exception into a short Toast,
            // and nothing is saved.
            val parsed = JSONObject(json)
            val before = prefs.load()

            // An absent or null key keeps the stored value. A present non-array character list
            // becomes an empty list, and blank entries are dropped.
            val customList = if (parsed.has("additionalCharacters") && !parsed.isNull("additionalCharacters")) {
                // optJSONArray returns null for a value that is present but not an array, so that
                // case clears the list.
                val array = parsed.optJSONArray("additionalCharacters") ?: JSONArray()
                buildList {
                    for (index in 0 until array.length()) {
                        array.optString(index, "").trim().takeIf { it.isNotEmpty() }?.let(::add)
                    }
                }
            } else {
                before.additionalCharacters
            }
            val twitchUsername = when {
                // A present key is trimmed; an absent key or JSON null keeps the stored name.
                parsed.has("twitchUsername") && !parsed.isNull("twitchUsername") -> parsed.optString("twitchUsername", before.twitchUsername).trim()
                else -> before.twitchUsername
            }
            val activeCharacter = when {
                parsed.has("activeCharacter") && !parsed.isNull("activeCharacter") -> parsed.optString("activeCharacter", before.activeCharacter).trim()
                else -> before.activeCharacter
            }

            val updated = before.copy(
                twitchUsername = twitchUsername,
                activeCharacter = activeCharacter,
                additionalCharacters = customList.distinct().take(AppConfig.MAX_CHARACTERS),
                characterScale = optClampedInt(parsed, "characterScale", before.characterScale, 20, 300),
                enableEffects = if (parsed.has("enableEffects")) parsed.optBoolean("enableEffects") else before.enableEffects,
                heightOffset = optClampedInt(parsed, "heightOffset", before.heightOffset, -80, 150),
                characterOpacity = optClampedInt(parsed, "characterOpacity", before.characterOpacity, 0, 100),
                overlayVisible = if (parsed.has("overlayVisible")) parsed.optBoolean("overlayVisible") else before.overlayVisible,
            )
            // The config is saved before the main-thread check below, which compares the before
            // and updated snapshots.
            prefs.save(updated)

            mainHandler.post {
                // Only display fields count, so a change to overlayVisible alone never stops or
                // restarts the overlay.
                if (!overlayDisplayChanged(before, updated)) return@post

                // If the new config leaves no characters, a running overlay is stopped and the
                // page is told it is off.
                if (updated.mascottes().isEmpty()) {
                    if (OverlayService.isRunning()) {
                        activity.stopOverlay()
                        activity.notifyOverlayState(false)
                    }
                    return@post
                }

                // A running overlay is restarted to pick up the change; a stopped one is not
                // started here.
                if (OverlayService.isRunning()) {
                    activity.ensureOverlayRunning(restart = true)
                }
            }
        } catch (exception: Exception) {
            mainHandler.post {
                Toast.makeText(activity, "Config error: ${exception.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun overlayDisplayChanged(before: AppConfig, after: AppConfig): Boolean {
        if (before.mascottes() != after.mascottes()) return true
        if (before.characterScale != after.characterScale) return true
        if (before.characterOpacity != after.characterOpacity) return true
        if (before.heightOffset != after.heightOffset) return true
        if (before.enableEffects != after.enableEffects) return true
        // Names that differ only by surrounding spaces count as unchanged.
        return before.twitchUsername.trim() != after.twitchUsername.trim()
    }

    /**
     * Accepts numbers or numeric strings, truncates toward zero, then clamps. For example, 12.9
     * becomes 12 and then 20 in the 20..300 range, and "450" becomes 300. The fallback is clamped
     * too, so an out-of-range stored value is pulled into range.
     */
    private fun optClampedInt(obj: JSONObject, key: String, fallback: Int, min: Int, max: Int): Int {
        if (!obj.has(key) || obj.isNull(key)) return fallback.coerceIn(min, max)
        val numeric = when (val raw = obj.opt(key)) {
            is Number -> raw.toDouble()
            is String -> raw.trim().toDoubleOrNull()
            else -> null
        } ?: return fallback.coerceIn(min, max)
        // Strings such as "NaN" or "Infinity" parse to non-finite doubles, so they fall back here.
        if (numeric.isNaN() || numeric.isInfinite()) return fallback.coerceIn(min, max)
        return numeric.toInt().coerceIn(min, max)
    }

    @JavascriptInterface
    fun exchangeWidgetCode(code: String) {
        // Returns to the page at once; the exchange runs later in scope.
        scope.launch { WidgetCodeExchange(code, this@ConfigJsBridge)() }
    }

    @JavascriptInterface
    fun clearDeviceAuth() {
        // The access token is read before the tokens are cleared, so it can still be revoked
        // afterwards.
        val previousToken = prefs.load().deviceAccessToken
        prefs.clearDeviceTokens()
        // Revocation runs on IO only when a token existed; the local tokens are already cleared
        // whatever the revocation outcome.
        if (previousToken.isNotBlank()) {
            scope.launch(Dispatchers.IO) {
                DeviceAuthRevoke(previousToken)()
            }
        }
    }

    @JavascriptInterface
    fun fetchRewards() {
        scope.launch {
            // The payload comes from the guest economy or an authenticated request, and it is
            // always delivered on Main.
            val payload = if (guestEconomy.isLocalGuest()) guestEconomy.getRewardsJson() else withAuthRetry { token -> AvailableRewardsRequest().run(token) }
            withContext(Dispatchers.Main) { RewardsResultDelivery(this@ConfigJsBridge, payload).run() }
        }
    }

    @JavascriptInterface
    fun fetchCaseInventory() {
        scope.launch {
            val payload = if (guestEconomy.isLocalGuest()) guestEconomy.getCaseInventoryJson() else withAuthRetry { token -> CaseInventoryRequest()(token) }
            withContext(Dispatchers.Main) { CaseInventoryDelivery(this@ConfigJsBridge, payload)() }
        }
    }

    @JavascriptInterface
    fun fetchCharacterRarities() {
        scope.launch {
            val payload = if (guestEconomy.isLocalGuest()) guestEconomy.getRaritiesJson() else withAuthRetry { token -> CharacterRaritiesRequest()(token) }
            withContext(Dispatchers.Main) { CharacterRaritiesDelivery(this@ConfigJsBridge, payload)() }
        }
    }

    @JavascriptInterface
    fun toggleFavoriteCharacter(character: String) {
        scope.launch {
            // In guest mode the toggle is reported as a local success echoing the trimmed name;
            // nothing is stored here.
            val payload = if (guestEconomy.isLocalGuest()) {
                JSONObject()
                    .put("success", true)
                    .put("data", JSONObject().put("character", character.trim()).put("local", true))
            } else {
                withAuthRetry { token -> toggleFavoriteRequest(token, character) }
            }
            withContext(Dispatchers.Main) { deliverToggleFavoriteResult(this@ConfigJsBridge, payload) }
        }
    }

    @JavascriptInterface
    fun saveColorSettings(json: String) {
        scope.launch { ColorSettingsSave(json, this@ConfigJsBridge).run() }
    }

    @JavascriptInterface
    fun openCase(caseType: String) {
        scope.launch {
            val payload = if (guestEconomy.isLocalGuest()) guestEconomy.openCaseJson(caseType) else withAuthRetry { token -> CaseOpenRequest(caseType).run(token) }
            withContext(Dispatchers.Main) { CaseResultDelivery(this@ConfigJsBridge, payload).run() }
        }
    }

    @JavascriptInterface
    fun claimReward(rewardType: String) {
        scope.launch {
            val payload = if (guestEconomy.isLocalGuest()) guestEconomy.claimRewardJson(rewardType) else withAuthRetry { token -> ClaimRewardRequest(rewardType)(token) }
            withContext(Dispatchers.Main) { ClaimRewardDelivery(this@ConfigJsBridge, payload)() }
        }
    }

    @JavascriptInterface
    fun getGuestInventory(): String {
        // Outside guest mode, the page gets an error JSON string instead of an inventory.
        if (!guestEconomy.isLocalGuest()) return JSONObject().put("success", false).put("error", "Not in guest mode").toString()
        return guestEconomy.getInventoryJson().toString()
    }

    @JavascriptInterface
    fun isLocalGuestMode(): Boolean = guestEconomy.isLocalGuest()

    /**
     * Runs [call] with the stored device token; on 401, or 403 with an insufficient scope error,
     * refreshes the token once and retries.
     */
    internal suspend fun withAuthRetry(call: suspend (String) -> ApiClient.ApiJsonResult): JSONObject {
        val current = prefs.load()
        val token = current.deviceAccessToken
        // With no access token, no request is made; the page gets needs_relink so it can prompt
        // for reconnection.
        if (token.isBlank()) {
            return JSONObject().put("success", false).put("error", "Reconnect your account to claim rewards").put("needs_relink", true)
        }

        var attempt = call(token)
        // The error text comes from the result's error, else a non-blank "error" field in its
        // JSON, else empty.
        val apiError = attempt.error ?: attempt.json?.optString("error")?.takeIf { it.isNotBlank() } ?: ""

        val needsRefresh = attempt.httpCode == 401 ||
            (attempt.httpCode == 403 && apiError.contains("Insufficient scope", ignoreCase = true))
        // The refresh is tried at most once, and only with a stored refresh token; otherwise the
        // first result is returned as is.
        if (!attempt.success && needsRefresh && current.deviceRefreshToken.isNotBlank()) {
            val refreshed = ApiClient.refreshDevice(current.deviceRefreshToken)
            val refreshedToken = refreshed.accessToken
            if (refreshed.success && !refreshedToken.isNullOrBlank()) {
                // Prefs are reloaded rather than reusing current, so fields written while the
                // first call ran are kept. A missing refresh token or a blank username from the
                // refresh leaves the stored value in place.
                val reloaded = prefs.load()
                val updated = reloaded.copy(
                    twitchUsername = refreshed.twitchUsername?.trim()?.takeIf { it.isNotEmpty() } ?: reloaded.twitchUsername,
                    deviceAccessToken = refreshedToken.trim(),
                    deviceRefreshToken = refreshed.refreshToken?.trim() ?: current.deviceRefreshToken,
                )
                prefs.save(updated)

                // If the refresh fails, this retry is skipped and the original failed attempt is
                // returned.
                attempt = call(updated.deviceAccessToken)
            }
        }

        // A JSON body is returned even when the call failed; an error object is built only when
        // there is no body.
        return attempt.json ?: JSONObject().put("success", false).put("error", attempt.error ?: "Request failed")
    }

    @JavascriptInterface
    fun openExternal(url: String) {
        // Blank URLs are ignored; others are trimmed before parsing.
        if (url.isBlank()) return
        mainHandler.post {
            val rawUrl = url.trim()
            try {
                // CATEGORY_BROWSABLE limits the target to apps that accept browsable links, and
                // NEW_TASK starts it in its own task. If no app can start it, the catch opens the
                // URL in-app instead.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(rawUrl)).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                activity.startActivity(intent)
            } catch (e: Exception) {
                // Fallback: Use in-app browser if external app fails
                activity.openInAppBrowser(rawUrl)
            }
        }
    }

    @JavascriptInterface
    fun canDrawOverlays(): Boolean = Settings.canDrawOverlays(activity)

    @JavascriptInterface
    fun requestOverlayPermission() {
        mainHandler.post {
            // Opens the system screen that lets the user allow this app to draw over other apps.
            val intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:${activity.packageName}"),
            )
            activity.startActivity(intent)
        }
    }

    @JavascriptInterface
    fun startOverlay() {
        mainHandler.post {
            val config = prefs.load()
            // The checks run in order: at least one character, then the overlay permission. Only
            // after both pass is overlayVisible saved as true.
            if (config.mascottes().isEmpty()) {
                Toast.makeText(activity, "Select at least one character", Toast.LENGTH_SHORT).show()
                return@post
            }
            if (!Settings.canDrawOverlays(activity)) {
                // This posts again to the main thread, so the settings screen opens after the
                // Toast below is shown.
                requestOverlayPermission()
                Toast.makeText(activity, "Allow display over other apps", Toast.LENGTH_LONG).show()
                return@post
            }

            prefs.save(config.copy(overlayVisible = true))
            // Either way the page is told the overlay is on; the service is started only if it was
            // not already running.
            if (OverlayService.isRunning()) {
                activity.notifyOverlayState(true)
            } else {
                activity.ensureOverlayRunning(restart = false)
                activity.notifyOverlayState(true)
            }
        }
    }

    @JavascriptInterface
    fun stopOverlay() {
        mainHandler.post {
            val config = prefs.load()
            // Visibility is saved as false before the service is stopped.
            prefs.save(config.copy(overlayVisible = false))
            activity.stopOverlay()
            activity.notifyOverlayState(false)
        }
    }

    @JavascriptInterface
    fun isOverlayRunning(): Boolean = OverlayService.isRunning()

    @JavascriptInterface
    fun getCachedCharacters(): String = prefs.getCachedCharactersJson()

    @JavascriptInterface
    fun isNetworkAvailable(): Boolean {
        // Each missing step (no service, no active network or no capabilities) counts as offline.
        val cm = activity.getSystemService(ConnectivityManager::class.java) ?: return false
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false
        // Checks only that the network claims internet capability, not that it has been validated.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
