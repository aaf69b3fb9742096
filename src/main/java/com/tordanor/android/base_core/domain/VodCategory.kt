package com.tordanor.android.base_core.domain

/**
 * A category of movies or TV shows. The main categories hold sub-categories, and the sub-categories the items.
 */
data class VodCategory(override val id: Int = 0, override val name: String? = null) : BaseNameEntity {
    companion object {
        /** The sub-category of a list that no category narrows. */
        val ALL = VodCategory()
    }
}

/**
 * Where the player stopped and how long the item is, in milliseconds.
 */
data class ProgressDto(val latestPosition: Long?, val duration: Long?)

/**
 * A row of a main page: a category with the first items of its list. isSeeAllButtonVisible when the list has more.
 */
data class VodCategoryRow<T>(val category: VodCategory, val items: List<T>, val isSeeAllButtonVisible: Boolean)
