/*
 * A live event as a list shows it. Every field has a default, and the image URL defaults to an
 * empty string, not null.
 */
package com.tordanor.android.base_core.domain.live_events

import com.tordanor.android.base_core.domain.BaseNameEntity

data class LiveEvent(
    override val id: Int = 0,
    val isFavorite: Boolean = false,
    override val name: String? = null,
    val imageUrl: String = "",
    val desc: String? = null,
) : BaseNameEntity
