/*
 * Holds the widget's user settings and Twitch device-flow tokens in an immutable data class, and
 * builds from them the ordered list of characters to show, limited to MAX_CHARACTERS.
 */
package com.peldador.communitywidget

data class AppConfig(
    val twitchUsername: String = "",
    val activeCharacter: String = "",
    val additionalCharacters: List<String> = emptyList(),
    val characterScale: Int = 200,        // % taille perso
    val enableEffects: Boolean = true,
    val overlayVisible: Boolean = true,
    val heightOffset: Int = 0,
    val characterOpacity: Int = 100,      // 0-100 (%)
    val darkMode: Boolean = false,        // thème clair par défaut
    // Auth Twitch Device Code Flow
    val deviceAccessToken: String = "",
    val deviceRefreshToken: String = ""
) {
    fun mascottes(): List<String> {
        val list = mutableListOf<String>()
        if (activeCharacter.isNotBlank()) list.add(activeCharacter.trim())
        // Extras are trimmed, and blank ones or ones already in the list are dropped; for example,
        // active " a" with extras ["a","b",""] gives ["a","b"].
        additionalCharacters.map { it.trim() }.filter { it.isNotEmpty() && it !in list }.forEach { list.add(it) }
        return list.take(MAX_CHARACTERS)
    }

    /**
     * Only the access token is checked here; the refresh token is not considered.
     */
    fun hasDeviceAuth() = deviceAccessToken.isNotBlank()

    companion object {
        const val MAX_CHARACTERS = 6
    }
}
