/*
 * Plain value holder for a guest: character and effect lists, plus token counts and last-claim
 * times for two pools.
 */
package com.peldador.communitywidget

/**
 * With no arguments this is the uninitialized state, with empty lists and every number zero.
 */
data class GuestState(
    val initialized: Boolean = false,
    val characters: List<String> = emptyList(),
    val effects: List<String> = emptyList(),
    val classicTokens: Int = 0,
    val effectsTokens: Int = 0,
    val classicLastClaimAt: Long = 0,
    val effectsLastClaimAt: Long = 0
)
