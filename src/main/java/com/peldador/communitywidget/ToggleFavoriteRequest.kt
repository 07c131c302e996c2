package com.peldador.communitywidget

/** Sends the favorite-character toggle request for the given access token. */
suspend fun toggleFavoriteRequest(
    access: String,
    characterId: String
): ApiClient.ApiJsonResult = ApiClient.toggleFavoriteCharacter(access, characterId)
