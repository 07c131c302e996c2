/*
 * Runs a device-local case economy for guest sessions and answers with JSON objects shaped as
 * success plus data, or success false plus an error message. A catalog read once from a bundled
 * asset supplies characters with rarities, effect slugs, rarity weights and the starting character
 * set. Guest state lives in PrefsStore and holds owned lists, token counts and last-claim times in
 * epoch seconds. Most public calls first run ensureInitialized so a new guest gets the base
 * characters, then read or rewrite that state. Claiming adds one token after a cooldown that grows
 * with the owned count, and opening a case spends a token to add one unowned item; every
 * guest-state write happens inside one process-wide lock.
 */
package com.peldador.communitywidget

import android.content.Context
import java.util.concurrent.ThreadLocalRandom
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * Offline economy for sessions without a Twitch account.
 * Cooldowns depend on the owned count, Classic cases roll weighted by rarity and
 * Effects cases roll uniformly, using a bundled JSON catalog + local prefs.
 */
class GuestLocalEconomy(
    private val context: Context,
    private val prefs: PrefsStore
) {
    /**
     * Catalog parsed from the asset, set once by loadCatalog; volatile so the unlocked first check
     * in loadCatalog sees a catalog published by another thread.
     */
    @Volatile
    private var catalogCache: Catalog? = null

    /**
     * A session counts as a local guest only when no Twitch username is stored. As a side effect,
     * any stored device auth tokens are cleared whenever the answer is true.
     */
    fun isLocalGuest(): Boolean {
        val c = prefs.load()
        if (c.twitchUsername.isNotBlank()) return false
        if (c.hasDeviceAuth()) {
            prefs.clearDeviceTokens()
        }
        return true
    }

    /**
     * Reports the owned characters and effects. The active character is the first owned one, or an
     * empty string when none are owned, and favorites are always empty.
     */
    fun getInventoryJson(): JSONObject {
        ensureInitialized()
        val st = prefs.loadGuestState()
        val data = JSONObject()
            .put("characters", JSONArray(st.characters))
            .put("active_character", st.characters.firstOrNull().orEmpty())
            .put("favorites", JSONArray())
            .put("effects", JSONArray(st.effects))
            .put("local", true)
        return JSONObject()
            .put("success", true)
            .put("data", data)
    }

    /**
     * Maps each slug to its rarity. Catalog rows are written first, so a later duplicate slug
     * overwrites an earlier one. Guest base slugs missing from the catalog are then reported as
     * common. Unlike the other read calls, this one does not initialize guest state.
     */
    fun getRaritiesJson(): JSONObject {
        val catalog = loadCatalog()
        val rarities = JSONObject()
        for (row in catalog.characters) {
            rarities.put(row.slug, row.rarity)
        }
        for (slug in catalog.guestBase) {
            if (!rarities.has(slug)) {
                rarities.put(slug, "common")
            }
        }
        return JSONObject()
            .put("success", true)
            .put(
                "data",
                JSONObject()
                    .put("rarities", rarities)
                    .put("local", true),
            )
    }

    /**
     * Always returns exactly two reward cards, classic first and effects second, each built from
     * the same state snapshot.
     */
    fun getRewardsJson(): JSONObject {
        ensureInitialized()
        val st = prefs.loadGuestState()
        val rewards = JSONArray()
        rewards.put(buildCaseRewardCard(st, classic = true))
        rewards.put(buildCaseRewardCard(st, classic = false))
        return JSONObject()
            .put("success", true)
            .put(
                "data",
                JSONObject()
                    .put("rewards", rewards)
                    .put("local", true),
            )
    }

    /**
     * The legendary total is always 0 and legendary is always reported as fully owned. The classic
     * and effects all-owned flags are true when the matching pool has nothing left to win.
     */
    fun getCaseInventoryJson(): JSONObject {
        ensureInitialized()
        val st = prefs.loadGuestState()
        val catalog = loadCatalog()
        val ownedChars = st.characters.map { it.lowercase() }.toSet()
        val ownedEffects = st.effects.map { it.lowercase() }.toSet()
        val classicEmpty = classicPool(catalog, ownedChars).isEmpty()
        val effectsEmpty = effectsPool(catalog, ownedEffects).isEmpty()
        return JSONObject()
            .put("success", true)
            .put(
                "data",
                JSONObject()
                    .put(
                        "totals",
                        JSONObject()
                            .put("classic", st.classicTokens)
                            .put("legendary", 0)
                            .put("effects", st.effectsTokens),
                    )
                    .put("alreadyAllOwned", classicEmpty)
                    .put("alreadyAllLegendaryOwned", true)
                    .put("alreadyAllEffectsOwned", effectsEmpty)
                    .put("image_url", "https://cdn.guestcases.example/00_ressources/general/case_opening/cover.png")
                    .put("local", true),
            )
    }

    /**
     * Only the two reward type constants are accepted, after trimming; any other value fails
     * before the lock is taken.
     */
    fun claimRewardJson(rewardType: String): JSONObject {
        ensureInitialized()
        val t = rewardType.trim()
        val classic = when (t) {
            REWARD_CLASSIC -> true
            REWARD_EFFECTS -> false
            else -> return fail("Reward not available")
        }
        // Reading state, checking the cooldown and saving the new timestamp under one lock means
        // two concurrent claims run one after the other, so the second sees the first one's
        // timestamp and is refused.
        synchronized(LOCK) {
            val st = prefs.loadGuestState()
            val catalog = loadCatalog()
            // The cooldown depends on how many items of this kind are owned, not on how many
            // tokens are held.
            val n = if (classic) st.characters.size else st.effects.size
            val poolEmpty = if (classic) {
                classicPool(catalog, st.characters.map { it.lowercase() }.toSet()).isEmpty()
            } else {
                effectsPool(catalog, st.effects.map { it.lowercase() }.toSet()).isEmpty()
            }
            // A complete collection is checked before the cooldown, so a full collection reports
            // "Collection complete" even while a cooldown is still running.
            if (poolEmpty) {
                return fail("Collection complete")
            }
            val windowDays = cooldownDaysForOwnedCount(n)
            val lastAt = if (classic) st.classicLastClaimAt else st.effectsLastClaimAt
            val av = availability(lastAt, windowDays)
            if (!av.available) {
                return fail("Reward not available")
            }
            // Only the claimed kind changes: its token count goes up by one and its claim time is
            // set to now in seconds, which restarts that kind's cooldown.
            val next = if (classic) {
                st.copy(
                    classicTokens = st.classicTokens + 1,
                    classicLastClaimAt = System.currentTimeMillis() / 1000L,
                )
            } else {
                st.copy(
                    effectsTokens = st.effectsTokens + 1,
                    effectsLastClaimAt = System.currentTimeMillis() / 1000L,
                )
            }
            prefs.saveGuestState(next)
            val data = JSONObject()
                .put("amount", 1)
                .put("local", true)
            if (!classic) data.put("effects_case", true)
            return JSONObject().put("success", true).put("data", data)
        }
    }

    /**
     * Case type matching ignores case and surrounding spaces; anything other than classic or
     * effects fails.
     */
    fun openCaseJson(caseTypeRaw: String): JSONObject {
        ensureInitialized()
        val type = caseTypeRaw.trim().lowercase()
        if (type != "classic" && type != "effects") {
            return fail("Invalid case type")
        }
        synchronized(LOCK) {
            val st = prefs.loadGuestState()
            val catalog = loadCatalog()
            val tok = if (type == "classic") st.classicTokens else st.effectsTokens
            // Without a token the call fails before the pool is looked at, so an empty pool is
            // reported only to players who hold a token.
            if (tok <= 0) return fail("No cases left to open")
            if (type == "classic") {
                val ownedLower = st.characters.map { it.lowercase() }.toSet()
                val pool = classicPool(catalog, ownedLower)
                // Nothing is left to win, so the result is a success with alreadyAllOwned set, and
                // no token is spent.
                if (pool.isEmpty()) {
                    return JSONObject()
                        .put("success", true)
                        .put(
                            "data",
                            JSONObject()
                                .put("alreadyAllOwned", true)
                                .put("caseType", "classic")
                                .put("totals", totalsJson(st))
                                .put("local", true),
                        )
                }
                // The pool is not empty here, which weightedPick relies on.
                val winner = weightedPick(pool, catalog.rarityWeights)
                val nextChars = st.characters.toMutableList()
                // Slugs are compared without regard to case, so a winner is never stored twice.
                if (nextChars.none { it.equals(winner.slug, ignoreCase = true) }) {
                    nextChars.add(winner.slug)
                }
                val next = st.copy(
                    characters = nextChars,
                    classicTokens = max(0, st.classicTokens - 1),
                )
                prefs.saveGuestState(next)
                val winnerCover = charCover(winner.slug)
                // The ticker uses up to 48 shuffled pool covers with the winner's cover appended.
                // distinct() keeps the first copy, so if the winner was already among the 48, the
                // appended copy is dropped.
                val tickerCovers = pool.shuffled().take(48).map { charCover(it.slug) }.toMutableList()
                tickerCovers.add(winnerCover)
                return JSONObject()
                    .put("success", true)
                    .put(
                        "data",
                        JSONObject()
                            .put("alreadyAllOwned", false)
                            .put("caseType", "classic")
                            .put(
                                "winner",
                                JSONObject()
                                    .put("slug", winner.slug)
                                    .put("rarity", winner.rarity)
                                    .put("cover", winnerCover)
                                    .put("name", displayName(winner.slug)),
                            )
                            .put("totals", totalsJson(next))
                            .put("ticker_covers", JSONArray(tickerCovers.distinct()))
                            .put("db", JSONObject().put("addedNow", true))
                            .put("local", true),
                    )
            }
            // Effects case path: the type check above leaves only "effects" here.
            val ownedLower = st.effects.map { it.lowercase() }.toSet()
            val pool = effectsPool(catalog, ownedLower)
            if (pool.isEmpty()) {
                return JSONObject()
                    .put("success", true)
                    .put(
                        "data",
                        JSONObject()
                            .put("alreadyAllOwned", true)
                            .put("caseType", "effects")
                            .put("totals", totalsJson(st))
                            .put("local", true),
                        )
            }
            // Effects are drawn uniformly: every unowned effect has a chance of 1 in pool.size.
            val slug = pool[ThreadLocalRandom.current().nextInt(pool.size)]
            val nextEffects = st.effects.toMutableList()
            if (nextEffects.none { it.equals(slug, ignoreCase = true) }) {
                nextEffects.add(slug)
            }
            val next = st.copy(
                effects = nextEffects,
                effectsTokens = max(0, st.effectsTokens - 1),
            )
            // The token is spent and the effect added in one save, inside the lock, before the
            // response is built.
            prefs.saveGuestState(next)
            val winnerCover = effectCover(slug)
            val tickerCovers = pool.shuffled().take(48).map { effectCover(it) }.toMutableList()
            tickerCovers.add(winnerCover)
            return JSONObject()
                .put("success", true)
                .put(
                    "data",
                    JSONObject()
                        .put("alreadyAllOwned", false)
                        .put("caseType", "effects")
                        .put(
                            "winner",
                            JSONObject()
                                .put("slug", slug)
                                .put("rarity", "effect")
                                .put("kind", "effect")
                                .put("cover", winnerCover)
                                .put("effect_cover", winnerCover)
                                .put("name", displayName(slug)),
                        )
                        .put("totals", totalsJson(next))
                        .put("ticker_covers", JSONArray(tickerCovers.distinct()))
                        .put("db", JSONObject().put("addedNow", true))
                        .put("local", true),
                )
        }
    }

    /**
     * Creates the first guest state once. Later calls return as soon as the stored state is marked
     * initialized, so this never resets progress. loadCatalog takes the same lock again, which
     * works because JVM monitors are reentrant.
     */
    private fun ensureInitialized() {
        // Under the lock, so a claim cannot be overwritten by a concurrent first initialization.
        synchronized(LOCK) {
            val st = prefs.loadGuestState()
            if (st.initialized) return
            val catalog = loadCatalog()
            // A new guest starts with the base characters, no effects, no tokens and zero claim
            // times. The zero times make the first claim of each kind available at once.
            val base = if (catalog.guestBase.isEmpty()) DEFAULT_BASE else catalog.guestBase
            prefs.saveGuestState(
                GuestState(
                    initialized = true,
                    characters = base,
                    effects = emptyList(),
                    classicTokens = 0,
                    effectsTokens = 0,
                    classicLastClaimAt = 0L,
                    effectsLastClaimAt = 0L,
                ),
            )
        }
    }

    /**
     * Builds one reward card. Its status is chosen in this order: unavailable when the pool is
     * empty, then cooldown when the timer is running, otherwise claimable.
     */
    private fun buildCaseRewardCard(st: GuestState, classic: Boolean): JSONObject {
        val catalog = loadCatalog()
        val type = if (classic) REWARD_CLASSIC else REWARD_EFFECTS
        val name = if (classic) "x1 Case" else "x1 Effects case"
        val cfgType = if (classic) "case" else "case_effects"
        val mediaKind = if (classic) "case" else "case_effects"
        val n = if (classic) st.characters.size else st.effects.size
        val poolEmpty = if (classic) {
            classicPool(catalog, st.characters.map { it.lowercase() }.toSet()).isEmpty()
        } else {
            effectsPool(catalog, st.effects.map { it.lowercase() }.toSet()).isEmpty()
        }
        val windowDays = cooldownDaysForOwnedCount(n)
        val lastAt = if (classic) st.classicLastClaimAt else st.effectsLastClaimAt
        val av = availability(lastAt, windowDays)
        var status = "claimable"
        var statusLabel = "Claimable"
        var buttonText = "Claim"
        var description = "Free drop"
        var available = true
        var claimable = true
        if (poolEmpty) {
            status = "unavailable"
            statusLabel = "Unavailable"
            buttonText = "Unavailable"
            description = "Unavailable for now"
            available = false
            claimable = false
        } else if (!av.available) {
            status = "cooldown"
            statusLabel = "Cooldown"
            buttonText = "Cooldown"
            available = false
            claimable = false
            val d = av.daysRemaining
            // For example, 1 gives "1 day remaining" and 3 gives "3 days remaining".
            description = "$d day" + (if (d > 1) "s" else "") + " remaining"
        }
        val style = if (classic) "color_light_blue_full" else "color_effects_gray_full"
        val buttonStyle = if (classic) "color_light_blue" else "color_effects_gray"
        val mainColor = if (classic) "#5BB8FF" else "#9AA3B2"
        return JSONObject()
            .put("type", type)
            .put("available", available)
            .put("claimable", claimable)
            .put("name", name)
            .put("description", description)
            .put("status", status)
            .put("status_label", statusLabel)
            .put("button_text", buttonText)
            .put("price_badge", "Free")
            .put("style", style)
            .put("button_style", buttonStyle)
            .put("accent", mainColor)
            .put("main_color", mainColor)
            .put("button_color", mainColor)
            .put("config_type", cfgType)
            .put("media_kind", mediaKind)
            .put("cover_url", "https://cdn.guestcases.example/00_ressources/general/case_opening/cover.png")
            .put("character_folder", "")
            .put("is_extra_command", false)
            .put("is_admin_coins", false)
            .put("is_character_swap", false)
            .put("is_referral_coins", false)
            .put("sender_username", "")
            .put("referred_username", "")
            .put("priority", if (classic) 1 else 3)
            .put("days_remaining", if (available) JSONObject.NULL else av.daysRemaining)
            .put("rarity", "")
            .put("local", true)
    }

    /**
     * daysRemaining is 0 when available and at least 1 otherwise.
     */
    private data class Availability(val available: Boolean, val daysRemaining: Int)

    /**
     * A last-claim time of zero or less means the reward was never claimed, so it is available at
     * once.
     */
    private fun availability(lastClaimEpochSec: Long, cooldownDays: Int): Availability {
        if (lastClaimEpochSec <= 0L) return Availability(true, 0)
        val readyAtSec = lastClaimEpochSec + cooldownDays * 86_400L
        val nowSec = System.currentTimeMillis() / 1000L
        if (nowSec >= readyAtSec) return Availability(true, 0)
        val remaining = (readyAtSec - nowSec).coerceAtLeast(0L)
        /**
         * Rounds up to whole days. With 3,600 seconds left this gives 1, and with 90,000 seconds
         * left, ceil(1.04) gives 2. The max keeps the result at 1 or more.
         */
        val readyDays = max(1, ceil(remaining / 86_400.0).toInt())
        return Availability(false, readyDays)
    }

    /**
     * The same totals shape as in getCaseInventoryJson, with legendary fixed at 0.
     */
    private fun totalsJson(st: GuestState): JSONObject = JSONObject()
        .put("classic", st.classicTokens)
        .put("legendary", 0)
        .put("effects", st.effectsTokens)

    private fun charCover(slug: String) =
        "https://cdn.guestcases.example/00_ressources/characters/$slug/cover.png"

    private fun effectCover(slug: String) =
        "https://cdn.guestcases.example/00_ressources/03_effects/$slug/cover.png"

    /**
     * Splits on underscores and hyphens and capitalizes each piece, so "magic_hearts" becomes
     * "Magic Hearts". Pieces that start with a digit or an uppercase letter are left as they are.
     */
    private fun displayName(slug: String): String =
        slug.split('_', '-').joinToString(" ") { it.replaceFirstChar { ch -> if (ch.isLowerCase()) ch.titlecase() else ch.toString() } }

    private fun fail(message: String): JSONObject =
        JSONObject().put("success", false).put("error", message)

    /**
     * Double-checked caching: the unlocked read returns fast once a catalog is set. The second
     * read under the lock stops two threads from both parsing the asset.
     */
    private fun loadCatalog(): Catalog {
        catalogCache?.let { return it }
        synchronized(LOCK) {
            catalogCache?.let { return it }
            val loaded = readCatalog()
            catalogCache = loaded
            return loaded
        }
    }

    /**
     * Any exception while reading or parsing, such as a missing asset or malformed JSON, gives the
     * fallback catalog. That catalog has no characters, so the classic pool is always empty with
     * it.
     */
    private fun readCatalog(): Catalog {
        return try {
            val text = context.assets.open(CATALOG_ASSET).bufferedReader().use { it.readText() }
            val root = JSONObject(text)
            val charsArr = root.optJSONArray("characters") ?: JSONArray()
            val chars = ArrayList<CatalogChar>()
            for (i in 0 until charsArr.length()) {
                // Entries that are not objects, or that have a blank slug, are skipped. A missing
                // or blank rarity becomes common.
                val o = charsArr.optJSONObject(i) ?: continue
                val slug = o.optString("slug", "").trim()
                if (slug.isEmpty()) continue
                val rarity = o.optString("rarity", "common").trim().lowercase().ifEmpty { "common" }
                chars.add(CatalogChar(slug, rarity, o.optBoolean("excluded", false)))
            }
            val effArr = root.optJSONArray("effects") ?: JSONArray()
            val effects = ArrayList<String>()
            for (i in 0 until effArr.length()) {
                // Effect entries may be objects with a slug or plain strings. The plain-string
                // lookup is used only when the entry is not an object.
                val o = effArr.optJSONObject(i)
                val slug = o?.optString("slug", "")?.trim()
                    ?: effArr.optString(i, "").trim()
                if (!slug.isNullOrEmpty()) effects.add(slug)
            }
            val weightsObj = root.optJSONObject("rarity_weights") ?: JSONObject()
            // Built-in weights act as defaults; each key in the asset's rarity_weights replaces or
            // adds one. The fallback of 1, or the existing default, applies only when the value
            // there is not an integer.
            val weights = mutableMapOf(
                "common" to 100,
                "uncommon" to 50,
                "rare" to 20,
                "epic" to 8,
                "legendary" to 2,
                "fighter" to 1,
            )
            for (k in weightsObj.keys()) {
                val def = weights[k] ?: 1
                weights[k] = weightsObj.optInt(k, def)
            }
            val baseArr = root.optJSONArray("guest_base_characters") ?: JSONArray()
            val guestBase = ArrayList<String>()
            for (i in 0 until baseArr.length()) {
                val s = baseArr.optString(i, "").trim()
                if (s.isNotEmpty()) guestBase.add(s)
            }
            // An empty guest base list is replaced with DEFAULT_BASE here, so catalog.guestBase is
            // never empty.
            Catalog(chars, effects, weights, if (guestBase.isEmpty()) DEFAULT_BASE else guestBase)
        } catch (_: Exception) {
            Catalog(
                characters = emptyList(),
                effects = FALLBACK_EFFECTS,
                rarityWeights = mapOf(
                    "common" to 100,
                    "uncommon" to 50,
                    "rare" to 20,
                    "epic" to 8,
                    "legendary" to 2,
                    "fighter" to 1,
                ),
                guestBase = DEFAULT_BASE,
            )
        }
    }

    /**
     * Excluded characters never enter the classic pool, but getRaritiesJson still lists their
     * rarity.
     */
    data class CatalogChar(val slug: String, val rarity: String, val excluded: Boolean)

    data class Catalog(
        val characters: List<CatalogChar>,
        val effects: List<String>,
        val rarityWeights: Map<String, Int>,
        val guestBase: List<String>,
    )

    companion object {
        private const val CATALOG_ASSET = "guest_case_catalog.json"
        private const val REWARD_CLASSIC = "case_x1"
        private const val REWARD_EFFECTS = "case_effects_x1"

        /**
         * Lives in the companion object, so every GuestLocalEconomy instance in the process shares
         * this one lock for claims, case openings, initialization and catalog loading.
         */
        private val LOCK = Any()

        /**
         * Starting characters used when the catalog names none or cannot be read.
         */
        private val DEFAULT_BASE = listOf("tod", "cat", "pig", "bunnie", "moutmout", "rock")

        /**
         * Effect slugs used only when the catalog asset cannot be read or parsed.
         */
        private val FALLBACK_EFFECTS = listOf(
            "ankh",
            "bird",
            "carnation",
            "eagle",
            "eye",
            "fairy",
            "glimmerwing_cascade",
            "lightning",
            "magic_hearts",
            "magic_leaves",
            "magic_stars",
            "moth",
            "mystic_dragon",
            "pink_crossies",
            "purple_orbs",
            "r2r4",
            "sharky",
            "skulls",
        )

        // One day up to 20 owned items, then one extra day per further ten.
        fun cooldownDaysForOwnedCount(count: Int): Int =
            if (count <= 20) 1 else floor((count - 1) / 10.0).toInt()
    }

    /**
     * Candidates for a classic case: characters that are not excluded and not yet owned, compared
     * in lowercase.
     */
    private fun classicPool(catalog: Catalog, ownedLower: Set<String>): List<CatalogChar> =
        catalog.characters.filter { !it.excluded && !ownedLower.contains(it.slug.lowercase()) }

    /**
     * Each candidate counts with its rarity's weight, at least 1 and 1 for unknown rarities. The
     * roll falls in 1..total, and weights are subtracted in pool order until the roll reaches zero
     * or below. For example, with rare 20 then common 100, the total is 120: rolls 1 to 20 pick
     * the rare character and 21 to 120 pick the common one.
     */
    private fun weightedPick(pool: List<CatalogChar>, weights: Map<String, Int>): CatalogChar {
        var total = 0
        val weighted = pool.map { c ->
            val w = max(1, weights[c.rarity] ?: 1)
            total += w
            c to w
        }
        // max(2, total + 1) keeps the upper bound above the lower bound, since nextInt needs the
        // upper bound to be greater than the lower one.
        var roll = ThreadLocalRandom.current().nextInt(1, max(2, total + 1))
        for ((c, w) in weighted) {
            roll -= w
            if (roll <= 0) return c
        }
        // Reached only if the loop does not return, which cannot happen when the roll is between 1
        // and total.
        return pool.first()
    }

    /**
     * Effects pool: catalog effects not yet owned, compared in lowercase. Unlike the classic pool,
     * it has no exclusion flag and no weighting.
     */
    private fun effectsPool(catalog: Catalog, ownedLower: Set<String>): List<String> =
        catalog.effects.filter { !ownedLower.contains(it.lowercase()) }
}
