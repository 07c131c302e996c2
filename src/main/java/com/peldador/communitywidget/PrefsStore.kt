/*
 * Maps AppConfig and GuestState to and from one private SharedPreferences file, with one key per
 * field and string lists stored as JSON array text that readList parses back. load and
 * loadGuestState take each missing key from a freshly built default instance, so values never
 * written read back as those defaults. save and saveGuestState put every field in one editor and
 * commit it with apply. toJson rebuilds the settings payload through load, and the
 * cached-character list only grows, with duplicate names skipped.
 */
package com.peldador.communitywidget

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Settings, device tokens, guest state and the characters the overlay has shown, kept in
 * SharedPreferences.
 */
class PrefsStore(context: Context) {
    /**
     * Any PrefsStore built on the same context opens this same named file, so separate instances,
     * such as the ones tests create, read and write shared state.
     */
    private val sp = context.getSharedPreferences("community_widget", Context.MODE_PRIVATE)

    fun load(): AppConfig {
        // The defaults come from a new AppConfig, so a key that was never saved reads back as that
        // default; orEmpty only turns getString's nullable result into a non-null String.
        val d = AppConfig()
        return AppConfig(
            twitchUsername = sp.getString("twitchUsername", d.twitchUsername).orEmpty(),
            activeCharacter = sp.getString("activeCharacter", d.activeCharacter).orEmpty(),
            additionalCharacters = readList("additionalCharacters"),
            characterScale = sp.getInt("characterScale", d.characterScale),
            enableEffects = sp.getBoolean("enableEffects", d.enableEffects),
            overlayVisible = sp.getBoolean("overlayVisible", d.overlayVisible),
            heightOffset = sp.getInt("heightOffset", d.heightOffset),
            characterOpacity = sp.getInt("characterOpacity", d.characterOpacity),
            darkMode = sp.getBoolean("darkMode", d.darkMode),
            deviceAccessToken = sp.getString("deviceAccessToken", d.deviceAccessToken).orEmpty(),
            deviceRefreshToken = sp.getString("deviceRefreshToken", d.deviceRefreshToken).orEmpty(),
        )
    }

    /**
     * apply updates the in-memory values at once and writes to disk later, so a load straight
     * after save already sees the new values; the list is stored as JSON text in the form readList
     * expects.
     */
    fun save(config: AppConfig) {
        sp.edit()
            .putString("twitchUsername", config.twitchUsername)
            .putString("activeCharacter", config.activeCharacter)
            .putString("additionalCharacters", JSONArray(config.additionalCharacters).toString())
            .putInt("characterScale", config.characterScale)
            .putBoolean("enableEffects", config.enableEffects)
            .putBoolean("overlayVisible", config.overlayVisible)
            .putInt("heightOffset", config.heightOffset)
            .putInt("characterOpacity", config.characterOpacity)
            .putBoolean("darkMode", config.darkMode)
            .putString("deviceAccessToken", config.deviceAccessToken)
            .putString("deviceRefreshToken", config.deviceRefreshToken)
            .apply()
    }

    /** The settings for the config page, under the keys that submitConfig reads; no tokens. */
    fun toJson(): String {
        // Reads through load, so unsaved keys appear with their AppConfig defaults, and
        // additionalCharacters goes out as a real JSON array rather than the stored text.
        val c = load()
        return JSONObject()
            .put("twitchUsername", c.twitchUsername)
            .put("activeCharacter", c.activeCharacter)
            .put("additionalCharacters", JSONArray(c.additionalCharacters))
            .put("characterScale", c.characterScale)
            .put("enableEffects", c.enableEffects)
            .put("overlayVisible", c.overlayVisible)
            .put("heightOffset", c.heightOffset)
            .put("characterOpacity", c.characterOpacity)
            .put("darkMode", c.darkMode)
            .toString()
    }

    /**
     * Removing the keys, instead of writing blanks, makes the next load fall back to the AppConfig
     * defaults for both tokens.
     */
    fun clearDeviceTokens() {
        sp.edit().remove("deviceAccessToken").remove("deviceRefreshToken").apply()
    }

    /**
     * Follows the same pattern as load: each missing key falls back to the default GuestState, and
     * the two lists read back empty until saveGuestState has run.
     */
    fun loadGuestState(): GuestState {
        val d = GuestState()
        return GuestState(
            initialized = sp.getBoolean("guestInitialized", d.initialized),
            characters = readList("guestCharacters"),
            effects = readList("guestEffects"),
            classicTokens = sp.getInt("guestClassicTokens", d.classicTokens),
            effectsTokens = sp.getInt("guestEffectsTokens", d.effectsTokens),
            classicLastClaimAt = sp.getLong("guestClassicLastClaimAt", d.classicLastClaimAt),
            effectsLastClaimAt = sp.getLong("guestEffectsLastClaimAt", d.effectsLastClaimAt),
        )
    }

    /**
     * All seven fields go into one editor, so they are committed together; the two claim
     * timestamps are stored as longs.
     */
    fun saveGuestState(state: GuestState) {
        sp.edit()
            .putBoolean("guestInitialized", state.initialized)
            .putString("guestCharacters", JSONArray(state.characters).toString())
            .putString("guestEffects", JSONArray(state.effects).toString())
            .putInt("guestClassicTokens", state.classicTokens)
            .putInt("guestEffectsTokens", state.effectsTokens)
            .putLong("guestClassicLastClaimAt", state.classicLastClaimAt)
            .putLong("guestEffectsLastClaimAt", state.effectsLastClaimAt)
            .apply()
    }

    /**
     * Synchronized so that two concurrent callers on this instance cannot both read the old list,
     * with one write dropping the other's name; the list keeps first-seen order, so marking tod,
     * cat and then tod again leaves ["tod","cat"].
     */
    @Synchronized
    fun markCharacterCached(name: String) {
        val cached = readList("cachedCharacters")
        if (name in cached) return
        sp.edit().putString("cachedCharacters", JSONArray(cached + name).toString()).apply()
    }

    /**
     * Re-encodes the stored list, or returns an empty JSON array when nothing has been cached yet.
     */
    fun getCachedCharactersJson(): String = JSONArray(readList("cachedCharacters")).toString()

    /**
     * A missing key returns an empty list without any parsing; stored text that is not a JSON
     * array makes the JSONArray constructor throw, and nothing here catches that.
     */
    private fun readList(key: String): List<String> {
        val array = JSONArray(sp.getString(key, null) ?: return emptyList())
        return List(array.length()) { array.getString(it) }
    }
}
