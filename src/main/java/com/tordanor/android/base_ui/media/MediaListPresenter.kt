package com.tordanor.android.base_ui.media

/**
 * A feature's list as the player's media service sees it: whether its items carry a favourite state, and the current item's.
 */
interface MediaListPresenter {
    fun isFavoritesPropertyExists(): Boolean

    fun serviceIsCurrentItemFavorite(): Boolean
}
