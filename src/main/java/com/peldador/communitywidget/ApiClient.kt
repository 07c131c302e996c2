/*
 * Calls the portal's mobile JSON API over HttpURLConnection. Each public suspend function checks
 * its inputs locally, builds a small JSON body and hands the request to requestJson on the IO
 * dispatcher. requestJson runs the whole round trip and folds transport, HTTP and JSON outcomes
 * into one ApiJsonResult, with extractJson parsing a body that may have stray text around it.
 * exchangeWidgetCode and refreshDevice turn these results into an ExchangeResult holding the
 * username and the access and refresh tokens, and the other calls send the access token as a
 * Bearer header. No state is kept between calls.
 */
package com.peldador.communitywidget

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ApiClient {
    /** The server's address; the system property communitywidget.apiBase points it elsewhere. */
    private val BASE get() = System.getProperty("communitywidget.apiBase") ?: "https://portal.demo-site.example"
    /**
     * Each endpoint is a getter, so BASE and the system property are read again on every access
     * and a changed property applies to the next request.
     */
    private val EXCHANGE_URL get() = "$BASE/api/mobile/exchange_link_code.php"
    private val REFRESH_URL get() = "$BASE/api/mobile/refresh.php"
    private val REVOKE_URL get() = "$BASE/api/mobile/revoke.php"
    private val REWARDS_URL get() = "$BASE/api/mobile/get_available_rewards.php"
    private val CASE_INVENTORY_URL get() = "$BASE/api/mobile/get_case_inventory.php"
    private val CHARACTER_RARITIES_URL get() = "$BASE/api/mobile/get_character_rarities.php"
    private val TOGGLE_FAVORITE_URL get() = "$BASE/api/mobile/toggle_favorite_character.php"
    private val UPDATE_COLOR_SETTINGS_URL get() = "$BASE/api/mobile/update_color_settings.php"
    private val CLAIM_URL get() = "$BASE/api/mobile/claim_reward.php"
    private val OPEN_CASE_URL get() = "$BASE/api/mobile/open_case.php"
    /**
     * Sent as the User-Agent header on every request by requestJson.
     */
    private const val BROWSER_UA =
        "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"

    /**
     * Shared result of linking and refreshing; error holds the failure message and debug a short
     * diagnostic such as "HTTP 403" or the exception class name.
     */
    data class ExchangeResult(
        val success: Boolean,
        val twitchUsername: String?,
        val accessToken: String?,
        val refreshToken: String?,
        val error: String?,
        val debug: String?,
    )

    /**
     * httpCode is 0 when no HTTP response exists, either because a local check rejected the call
     * or because an exception was caught.
     */
    data class ApiJsonResult(
        val success: Boolean,
        val json: JSONObject?,
        val error: String?,
        val httpCode: Int,
    )

    suspend fun exchangeWidgetCode(rawCode: String): ExchangeResult = withContext(Dispatchers.IO) {
        if (rawCode.isBlank()) {
            return@withContext ExchangeResult(
                false, null, null, null,
                "Invalid or missing code",
                "Code empty",
            )
        }

        val trimmed = rawCode.trim()
        /**
         * The literal "testuser" skips the network and succeeds with both tokens null, so callers
         * get a username but nothing to authenticate with.
         */
        if (trimmed.equals("testuser", ignoreCase = true)) {
            return@withContext ExchangeResult(
                true, "testuser", null, null, null, null,
            )
        }

        /**
         * Strips every non-hex character, keeps the first 16 and lowercases them, e.g.
         * "AB12-CD34-EF56-7890" becomes "ab12cd34ef567890". Because whitespace is stripped too,
         * using rawCode instead of trimmed changes nothing.
         */
        val clean = rawCode
            .replace(Regex("[^a-fA-F0-9]"), "")
            .take(16)
            .lowercase()

        /**
         * Too few hex digits fail here, e.g. "12 34" leaves 4 and the debug text reads "Got 4
         * chars after cleanup". Longer input was already cut to 16.
         */
        if (clean.length != 16) {
            return@withContext ExchangeResult(
                false, null, null, null,
                "Code must be 16 characters",
                "Got ${clean.length} chars after cleanup",
            )
        }

        val body = JSONObject().apply {
            put("code", clean)
            put("device", "android")
        }.toString()

        try {
            val res = requestJson("POST", EXCHANGE_URL, bearer = null, body = body)
            val json = res.json
            if (json != null) {
                val success = json.optBoolean("success", false)
                // Success needs the server's success flag, a data object and a non-blank username;
                // empty tokens are turned into null rather than failing the link.
                if (success && json.has("data")) {
                    val data = json.getJSONObject("data")
                    val username = data.optString("twitch_username", "").trim()
                    if (username.isNotEmpty()) {
                        return@withContext ExchangeResult(
                            true,
                            username,
                            data.optString("access_token", "").trim().takeIf { it.isNotEmpty() },
                            data.optString("refresh_token", "").trim().takeIf { it.isNotEmpty() },
                            null,
                            null,
                        )
                    }
                }
            }

            // Prefers requestJson's error, which is set whenever the server reported failure, then
            // a non-blank error field, then "Link failed" for a successful reply that lacks a
            // username.
            val err = res.error ?: json?.optString("error")?.takeIf { it.isNotBlank() }
                ?: "Link failed"
            ExchangeResult(
                false, null, null, null,
                err,
                "HTTP ${res.httpCode}",
            )
        } catch (e: Exception) {
            ExchangeResult(
                false, null, null, null,
                e.message ?: "Network error",
                "Network: ${e.javaClass.simpleName}",
            )
        }
    }

    suspend fun getAvailableRewards(accessToken: String): ApiJsonResult = withContext(Dispatchers.IO) {
        // The same blank-token guard opens every authenticated call and returns code 0 without
        // touching the network.
        if (accessToken.isBlank()) {
            return@withContext ApiJsonResult(false, null, "Not authenticated", 0)
        }
        requestJson("GET", REWARDS_URL, bearer = accessToken, body = null)
    }

    suspend fun getCaseInventory(accessToken: String): ApiJsonResult = withContext(Dispatchers.IO) {
        if (accessToken.isBlank()) {
            return@withContext ApiJsonResult(false, null, "Not authenticated", 0)
        }
        requestJson("GET", CASE_INVENTORY_URL, bearer = accessToken, body = null)
    }

    suspend fun getCharacterRarities(accessToken: String): ApiJsonResult = withContext(Dispatchers.IO) {
        if (accessToken.isBlank()) {
            return@withContext ApiJsonResult(false, null, "Not authenticated", 0)
        }
        requestJson("GET", CHARACTER_RARITIES_URL, bearer = accessToken, body = null)
    }

    suspend fun toggleFavoriteCharacter(accessToken: String, character: String): ApiJsonResult = withContext(Dispatchers.IO) {
        if (accessToken.isBlank()) {
            return@withContext ApiJsonResult(false, null, "Not authenticated", 0)
        }
        val trimmed = character.trim()
        // Only letters, digits, underscore and hyphen are allowed, up to 128 characters; the color
        // update below caps the same name at 50.
        if (trimmed.isEmpty() || trimmed.length > 128 || !trimmed.matches(Regex("^[a-zA-Z0-9_-]+$"))) {
            return@withContext ApiJsonResult(false, null, "Invalid character", 0)
        }
        val body = JSONObject().put("character", trimmed).toString()
        requestJson("POST", TOGGLE_FAVORITE_URL, bearer = accessToken, body = body)
    }

    suspend fun updateColorSettings(
        accessToken: String,
        character: String,
        hue: Int,
        contrast: Int,
        saturation: Int,
    ): ApiJsonResult = withContext(Dispatchers.IO) {
        if (accessToken.isBlank()) {
            return@withContext ApiJsonResult(false, null, "Not authenticated", 0)
        }
        val trimmed = character.trim()
        if (trimmed.isEmpty() || trimmed.length > 50 || !trimmed.matches(Regex("^[a-zA-Z0-9_-]+$"))) {
            return@withContext ApiJsonResult(false, null, "Invalid character", 0)
        }
        // All three ranges are inclusive, so hue 360 and contrast 100 pass while hue 361 or
        // contrast 99 is rejected before any request.
        if (hue !in 0..360 || contrast !in 100..150 || saturation !in 0..200) {
            return@withContext ApiJsonResult(false, null, "Invalid color values", 0)
        }
        val body = JSONObject()
            .put("character", trimmed)
            .put("hue", hue)
            .put("contrast", contrast)
            .put("saturation", saturation)
            .toString()
        requestJson("POST", UPDATE_COLOR_SETTINGS_URL, bearer = accessToken, body = body)
    }

    suspend fun claimReward(accessToken: String, rewardType: String): ApiJsonResult = withContext(Dispatchers.IO) {
        if (accessToken.isBlank()) {
            return@withContext ApiJsonResult(false, null, "Not authenticated", 0)
        }
        val trimmed = rewardType.trim()
        // Only length is checked here; the reward type's characters go to the server as given.
        if (trimmed.isEmpty() || trimmed.length > 64) {
            return@withContext ApiJsonResult(false, null, "Invalid reward type", 0)
        }
        val body = JSONObject().put("reward_type", trimmed).toString()
        requestJson("POST", CLAIM_URL, bearer = accessToken, body = body)
    }

    suspend fun openCase(accessToken: String, caseType: String): ApiJsonResult = withContext(Dispatchers.IO) {
        if (accessToken.isBlank()) {
            return@withContext ApiJsonResult(false, null, "Not authenticated", 0)
        }
        // Normalizing first lets " Legendary " match "legendary"; anything outside the three names
        // is refused locally.
        val normalized = caseType.trim().lowercase()
        if (normalized !in setOf("classic", "legendary", "effects")) {
            return@withContext ApiJsonResult(false, null, "Invalid case type", 0)
        }
        val body = JSONObject().put("case_type", normalized).toString()
        requestJson("POST", OPEN_CASE_URL, bearer = accessToken, body = body)
    }

    suspend fun revokeDevice(accessToken: String): ApiJsonResult = withContext(Dispatchers.IO) {
        // With no token there is nothing to revoke, so a successful result with a synthetic body
        // and code 0 is returned.
        if (accessToken.isBlank()) {
            return@withContext ApiJsonResult(true, JSONObject().put("success", true), null, 0)
        }
        // The "{}" body makes requestJson send a JSON Content-Type and write a request body.
        requestJson("POST", REVOKE_URL, bearer = accessToken, body = "{}")
    }

    suspend fun refreshDevice(refreshToken: String): ExchangeResult = withContext(Dispatchers.IO) {
        if (refreshToken.isBlank()) {
            return@withContext ExchangeResult(false, null, null, null, "Missing refresh token", null)
        }
        val body = JSONObject().put("refresh_token", refreshToken).toString()
        // This call has no catch of its own; failures inside requestJson's try come back as a
        // non-success result.
        val res = requestJson("POST", REFRESH_URL, bearer = null, body = body)
        val json = res.json
        if (!res.success || json == null) {
            return@withContext ExchangeResult(
                false, null, null, null,
                res.error ?: "Refresh failed",
                null,
            )
        }
        if (!json.optBoolean("success", false)) {
            return@withContext ExchangeResult(
                false, null, null, null,
                json.optString("error", "Refresh failed"),
                null,
            )
        }
        val data = json.optJSONObject("data")
            ?: return@withContext ExchangeResult(false, null, null, null, "No data", null)
        val access = data.optString("access_token", "").trim()
        val refresh = data.optString("refresh_token", "").trim()
        val username = data.optString("twitch_username", "").trim()
        // Both tokens are required for success, while a missing username only turns into null.
        if (access.isEmpty() || refresh.isEmpty()) {
            return@withContext ExchangeResult(
                false, null, null, null,
                "Incomplete token response",
                null,
            )
        }
        ExchangeResult(
            true,
            username.ifEmpty { null },
            access,
            refresh,
            null,
            null,
        )
    }

    private fun requestJson(
        method: String,
        url: String,
        bearer: String?,
        body: String?,
    ): ApiJsonResult {
        // URL building and opening sit outside the try below, so exceptions from them reach the
        // caller instead of becoming an ApiJsonResult.
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 20_000
            instanceFollowRedirects = true
            setRequestProperty(
                "User-Agent",
                BROWSER_UA,
            )
            setRequestProperty("Accept", "application/json")
            // The Authorization header is added only for a non-blank bearer, which is how exchange
            // and refresh go out unauthenticated.
            if (!bearer.isNullOrBlank()) {
                setRequestProperty("Authorization", "Bearer $bearer")
            }
            // A non-null body switches the connection to output mode and marks the payload as
            // UTF-8 JSON.
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }

        return try {
            if (body != null) {
                conn.outputStream.use { os ->
                    OutputStreamWriter(os, Charsets.UTF_8).use { writer ->
                        writer.write(body)
                    }
                }
            }
            val httpCode = conn.responseCode
            // Non-2xx replies are read from errorStream, which may be null; raw then becomes the
            // empty string and extractJson returns null.
            val stream = if (httpCode in 200..299) conn.inputStream else conn.errorStream
            val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }?.trim().orEmpty()
            val json = extractJson(raw)
            // With no usable JSON, the message depends on the status: a 502 HTML page gives "HTTP
            // 502", while a 200 HTML page gives "Invalid JSON".
            if (json == null) {
                return ApiJsonResult(
                    false,
                    null,
                    if (httpCode >= 400) "HTTP $httpCode" else "Invalid JSON",
                    httpCode,
                )
            }
            // The body's success field wins and the status code is only the fallback, e.g. a 404
            // with {"error":"x"} fails with "x", and a 200 with {"success":false} and no error
            // fails with "Request failed".
            val success = json.optBoolean("success", httpCode in 200..299)
            ApiJsonResult(
                success,
                json,
                if (success) null else json.optString("error", "Request failed"),
                httpCode,
            )
        } catch (e: Exception) {
            // Timeouts and I/O errors land here with code 0, the same code used for local
            // rejections.
            ApiJsonResult(false, null, e.message ?: "Network error", 0)
        } finally {
            // Runs on every path, including the early return of an invalid-JSON result.
            conn.disconnect()
        }
    }

    /**
     * Returns null for an empty body or when neither the whole text nor its outermost braces parse
     * as a JSON object.
     */
    private fun extractJson(body: String): JSONObject? {
        if (body.isEmpty()) return null
        return try {
            JSONObject(body)
        } catch (_: Exception) {
            // Retry on the outermost {...} span when the body has extra text around the JSON.
            val start = body.indexOf('{')
            val end = body.lastIndexOf('}')
            // Requires a '{' that comes before the last '}', e.g. "note {\"a\":1} end" yields
            // {"a":1}, while "}{" gives start 1 and end 0 and returns null.
            if (start in 0..< end) {
                try {
                    JSONObject(body.substring(start, end + 1))
                } catch (_: Exception) {
                    null
                }
            } else {
                null
            }
        }
    }
}
