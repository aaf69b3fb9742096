package com.tordanor.android.base_core.domain

/**
 * An item of the catalog, known by its id.
 */
interface BaseIdEntity {
    val id: Int
}

interface BaseNameEntity : BaseIdEntity {
    val name: String?
}

/**
 * One page of a paged server list.
 */
data class Content<T>(
    val first: Boolean?,
    val last: Boolean?,
    val content: List<T>?,
    val number: Int?,
    val totalElements: Int?,
)
