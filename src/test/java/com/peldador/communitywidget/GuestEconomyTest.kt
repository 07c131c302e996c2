/*
 * Drives the guest economy through the config page bridge, with overlay permission denied and no
 * server started, and reads each reply from the page callback that the bridge invokes. Each helper
 * wraps one bridge request together with its callback name. The tests then check reward status and
 * cooldown, case opening, rarity, favourite and colour replies, and the guest state that
 * PrefsStore ends up holding. The cooldown rule is also checked directly on GuestLocalEconomy.
 */
package com.peldador.communitywidget

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 6 to 13 for a guest: no username saved, answered from the bundled catalog. */
@RunWith(RobolectricTestRunner::class)
class GuestEconomyTest {
    /**
     * Each test launches a fresh activity; with overlaysAllowed false, the launch queues no
     * overlay service start, as LaunchTest shows.
     */
    private val activity = launch(overlaysAllowed = false)
    private val bridge = activity.bridge()

    /**
     * Unwraps data.rewards into a list of card objects in the order the bridge returns them; index
     * 0 is the case_x1 card.
     */
    private fun rewards() = activity.answer("onRewardsResult") { bridge.fetchRewards() }
        .getJSONObject("data").getJSONArray("rewards").let { a -> List(a.length()) { a.getJSONObject(it) } }

    private fun claim(type: String) = activity.answer("onClaimRewardResult") { bridge.claimReward(type) }

    private fun open(type: String) = activity.answer("onOpenCaseResult") { bridge.openCase(type) }

    private fun totals() = activity.answer("onCaseInventoryResult") { bridge.fetchCaseInventory() }
        .getJSONObject("data").getJSONObject("totals")

    @Test
    fun rewardsClaimAndCooldown() {
        // A new guest can claim both reward types. After one claim, the same claim is refused and
        // the card shows cooldown with one day left, because the guest owns three characters and
        // cooldownDaysForOwnedCount gives 1 for any count up to 20.
        assertEquals(listOf("case_x1" to "claimable", "case_effects_x1" to "claimable"), rewards().map { it.getString("type") to it.getString("status") })
        assertTrue(claim("case_x1").getBoolean("success"))
        assertEquals("Reward not available", claim("case_x1").getString("error"))
        val card = rewards()[0]
        assertEquals("cooldown", card.getString("status"))
        assertEquals("1 day remaining", card.getString("description"))
        assertEquals(1, card.getInt("days_remaining"))
        assertEquals(1, totals().getInt("classic"))
    }

    @Test
    fun openClassicCaseAddsUnownedCharacterAndSpendsTheCase() {
        // Opening fails until a case has been claimed. The winner is one of the six characters the
        // guest lacks, it is appended after the three starters, and the classic total drops back
        // to zero.
        assertEquals("No cases left to open", open("classic").getString("error"))
        claim("case_x1")
        val data = open("classic").getJSONObject("data")
        val winner = data.getJSONObject("winner").getString("slug")
        assertTrue(winner in listOf("fox", "owl", "frog", "wolf", "dragon", "phoenix"))
        assertEquals(0, data.getJSONObject("totals").getInt("classic"))
        assertEquals(listOf("tod", "cat", "pig", winner), prefs().loadGuestState().characters)
    }

    @Test
    fun openEffectsCase() {
        // The effects claim marks itself with effects_case, and the effect that is won becomes the
        // guest's only effect.
        assertTrue(claim("case_effects_x1").getJSONObject("data").getBoolean("effects_case"))
        val winner = open("effects").getJSONObject("data").getJSONObject("winner")
        assertEquals("effect", winner.getString("kind"))
        assertEquals(listOf(winner.getString("slug")), prefs().loadGuestState().effects)
    }

    @Test
    fun raritiesFavouriteColourAndInventory() {
        val rarities = activity.answer("onCharacterRaritiesResult") { bridge.fetchCharacterRarities() }.getJSONObject("data").getJSONObject("rarities")
        assertEquals(10, rarities.length())
        assertEquals("legendary", rarities.getString("phoenix"))
        // The favourite name comes back trimmed. Saving colours answers needs_relink even for a
        // guest, and guest mode stays on until a username is saved.
        val favourite = activity.answer("onToggleFavoriteResult") { bridge.toggleFavoriteCharacter(" owl ") }
        assertEquals("owl", favourite.getJSONObject("data").getString("character"))
        val colour = activity.answer("onColorSettingsSaveResult") {
            bridge.saveColorSettings("""{"character":"tod","hue":10,"contrast":120,"saturation":100}""")
        }
        assertTrue(colour.getBoolean("needs_relink"))
        assertTrue(bridge.isLocalGuestMode())
        val inventory = JSONObject(bridge.getGuestInventory()).getJSONObject("data")
        assertEquals("[\"tod\",\"cat\",\"pig\"]", inventory.getJSONArray("characters").toString())
        prefs().save(AppConfig(twitchUsername = "viewer"))
        assertFalse(bridge.isLocalGuestMode())
        assertEquals("Not in guest mode", JSONObject(bridge.getGuestInventory()).getString("error"))
    }

    @Test
    fun cooldownGrowsOneDayPerTenOwnedPastTwenty() {
        // Worked values: 0 and 20 owned give 1 day, 21 and 30 give 2, and 31 gives 3.
        assertEquals(listOf(1, 1, 2, 2, 3), listOf(0, 20, 21, 30, 31).map(GuestLocalEconomy::cooldownDaysForOwnedCount))
    }

    @Test
    fun unknownRewardAndCaseTypesFail() {
        // Unknown types get different errors: a claim is refused as not available, and an open is
        // refused as an invalid type.
        assertEquals("Reward not available", claim("case_gold").getString("error"))
        assertEquals("Invalid case type", open("legendary").getString("error"))
    }

    @Test
    fun rollsNeverPickOwnedOrExcludedCharacters() {
        // Seven tokens with three characters owned: six opens pick each of the other six with no
        // repeat, the seventh open reports alreadyAllOwned, and a further claim is refused as
        // Collection complete.
        prefs().saveGuestState(GuestState(initialized = true, characters = listOf("tod", "cat", "pig"), classicTokens = 7))
        val won = List(6) { open("classic").getJSONObject("data").getJSONObject("winner").getString("slug") }
        assertEquals(setOf("fox", "owl", "frog", "wolf", "dragon", "phoenix"), won.toSet())
        assertTrue(open("classic").getJSONObject("data").getBoolean("alreadyAllOwned"))
        assertEquals("Collection complete", claim("case_x1").getString("error"))
    }
}
