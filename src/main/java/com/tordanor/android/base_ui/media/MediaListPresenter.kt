package com.tordanor.android.base_ui.media

/**
 * What the player's service asks of the list its item comes from.
 */
interface MediaListPresenter {
    /**
     * Whether the items of this list can be favourites at all.
     */
    fun isFavoritesPropertyExists(): Boolean

    fun serviceIsCurrentItemFavorite(): Boolean
}
