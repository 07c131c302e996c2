/*
 * Exercises the linked-account flow against a local server that is started for each test and
 * stopped in the After method. link registers a code on the server and exchanges it through the
 * bridge, which saves the username and device tokens. Later calls through the same bridge cover
 * rewards, cases, rarities, favourites, colours, token refresh and revocation. server.calls
 * records the path of each request, so tests can prove whether a request was sent.
 */
package com.peldador.communitywidget

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 4 to 12 and 14 for a linked user, against the community server stand-in in stubs/. */
@RunWith(RobolectricTestRunner::class)
class LinkedAccountTest {
    /**
     * Declared as var so that one test can swap in a server with a shorter access token lifetime.
     */
    private var server = startServer()
    private val activity = launch(overlaysAllowed = false)
    private val bridge = activity.bridge()

    @After
    fun stop() = server.stop()

    private fun link() {
        server.registerLinkCode("0123456789abcdef", "streamfan")
        // The code is sent padded with spaces, split by dashes and in upper case, and it is still
        // accepted against the lower-case code registered above.
        call("onExchangeWidgetCodeResult") { exchangeWidgetCode(" 0123-4567-89AB-CDEF ") }
    }

    /**
     * Runs one bridge request, with the bridge as receiver, and returns the JSON passed to the
     * named page callback.
     */
    private fun call(callback: String, request: ConfigJsBridge.() -> Unit) =
        activity.answer(callback) { bridge.request() }

    @Test
    fun linkSavesUsernameAndTokens() {
        link()
        val result = shadowOf(activity.configWebView()).lastEvaluatedJavascript
        assertTrue(result, result.contains(""""success":true"""))
        val saved = prefs().load()
        assertEquals("streamfan", saved.twitchUsername)
        assertTrue(saved.hasDeviceAuth() && saved.deviceRefreshToken.isNotBlank())
        assertFalse(bridge.isLocalGuestMode())
        // A second exchange of the same code is refused, so codes work only once.
        val again = call("onExchangeWidgetCodeResult") { exchangeWidgetCode("0123456789abcdef") }
        assertEquals("Invalid or used code", again.getString("error"))
    }

    @Test
    fun shortOrEmptyCodeFailsWithoutRequest() {
        // Both inputs are rejected before any request is made, as the empty server.calls shows: a
        // code that is too short gets the length error, and a blank one gets the missing-code
        // error.
        assertEquals("Code must be 16 characters", call("onExchangeWidgetCodeResult") { exchangeWidgetCode("12-34-zz") }.getString("error"))
        assertEquals("Invalid or missing code", call("onExchangeWidgetCodeResult") { exchangeWidgetCode(" ") }.getString("error"))
        assertEquals(emptyList<String>(), server.calls)
    }

    @Test
    fun unlinkClearsTokensAndRevokesOnServer() {
        link()
        val oldToken = prefs().load().deviceAccessToken
        bridge.clearDeviceAuth()
        assertFalse(prefs().load().hasDeviceAuth())
        // Revocation finishes after clearDeviceAuth returns, so the test polls server.calls for up
        // to five seconds before checking that the old token now gets 401.
        val deadline = System.currentTimeMillis() + 5_000
        while ("revoke.php" !in server.calls && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertEquals(401, runBlocking { ApiClient.getCaseInventory(oldToken) }.httpCode)
        // With the tokens cleared, the rewards reply asks the page to relink.
        assertTrue(call("onRewardsResult") { fetchRewards() }.getBoolean("needs_relink"))
    }

    @Test
    fun rewardsClaimInventoryAndOpenCase() {
        link()
        val rewards = call("onRewardsResult") { fetchRewards() }.getJSONObject("data").getJSONArray("rewards")
        assertEquals("claimable", rewards.getJSONObject(0).getString("status"))
        assertTrue(call("onClaimRewardResult") { claimReward("case_x1") }.getBoolean("success"))
        assertEquals("Reward not available", call("onClaimRewardResult") { claimReward("case_x1") }.getString("error"))
        val totals = call("onCaseInventoryResult") { fetchCaseInventory() }.getJSONObject("data").getJSONObject("totals")
        assertEquals(1, totals.getInt("classic"))
        // The case type is accepted as Classic as well. One claimed case allows one open, after
        // which the total is zero and the next open is refused.
        val opened = call("onOpenCaseResult") { openCase("Classic") }.getJSONObject("data")
        assertTrue(opened.getJSONObject("winner").getString("slug") in listOf("fox", "owl", "frog", "wolf", "dragon", "phoenix"))
        assertEquals(0, opened.getJSONObject("totals").getInt("classic"))
        assertEquals("No cases left to open", call("onOpenCaseResult") { openCase("classic") }.getString("error"))
    }

    @Test
    fun raritiesFavouriteAndColoursRecolourRunningOverlay() {
        link()
        val rarities = call("onCharacterRaritiesResult") { fetchCharacterRarities() }.getJSONObject("data").getJSONObject("rarities")
        assertEquals("epic", rarities.getString("dragon"))
        assertTrue(call("onToggleFavoriteResult") { toggleFavoriteCharacter("tod") }.getJSONObject("data").getBoolean("favorite"))
        assertFalse(call("onToggleFavoriteResult") { toggleFavoriteCharacter("tod") }.getJSONObject("data").getBoolean("favorite"))
        // The overlay service is created before saving, so the save can be seen queuing
        // ACTION_APPLY_COLORS with the character, hue, contrast and saturation extras.
        val overlay = overlayService()
        val saved = call("onColorSettingsSaveResult") { saveColorSettings("""{"character":"tod","hue":90,"contrast":120,"saturation":50}""") }
        assertEquals(90, saved.getJSONObject("data").getInt("hue"))
        val recolour = shadowOf(app()).nextStartedService
        assertEquals(OverlayService.ACTION_APPLY_COLORS, recolour.action)
        assertEquals(listOf("tod", 90, 120, 50), listOf(recolour.getStringExtra("character"), recolour.getIntExtra("hue", 0),
            recolour.getIntExtra("contrast", 0), recolour.getIntExtra("saturation", 0)))
        // Contrast 99 is refused where 120 passes, and a null character gets the same error.
        val refused = call("onColorSettingsSaveResult") { saveColorSettings("""{"character":"tod","hue":90,"contrast":99,"saturation":50}""") }
        assertEquals("Invalid color values", refused.getString("error"))
        val nullName = call("onColorSettingsSaveResult") { saveColorSettings("""{"character":null,"hue":90,"contrast":120,"saturation":50}""") }
        assertEquals("Invalid color values", nullName.getString("error"))
        overlay.destroy()
    }

    @Test
    fun expiredAccessTokenIsRefreshedOnceAndRetried() {
        server.stop()
        // Access tokens live 500 ms here, so after a 600 ms sleep the inventory call fails once,
        // refreshes and retries, and both stored tokens change.
        server = startServer(accessTtlMillis = 500)
        link()
        val before = prefs().load()
        Thread.sleep(600)
        assertTrue(call("onCaseInventoryResult") { fetchCaseInventory() }.getBoolean("success"))
        // drop(1) skips the exchange request that link made.
        assertEquals(listOf("get_case_inventory.php", "refresh.php", "get_case_inventory.php"), server.calls.drop(1))
        val after = prefs().load()
        assertNotEquals(before.deviceAccessToken, after.deviceAccessToken)
        assertNotEquals(before.deviceRefreshToken, after.deviceRefreshToken)
    }

    @Test
    fun relinkPromptWhenNoTokenIsSaved() {
        // A saved username with no tokens gives the relink prompt, and no request is sent.
        prefs().save(AppConfig(twitchUsername = "streamfan"))
        val result = call("onCaseInventoryResult") { fetchCaseInventory() }
        assertEquals("Reconnect your account to claim rewards", result.getString("error"))
        assertTrue(result.getBoolean("needs_relink"))
        assertEquals(emptyList<String>(), server.calls)
    }
}
