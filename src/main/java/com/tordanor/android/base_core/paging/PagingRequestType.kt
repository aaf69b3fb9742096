package com.tordanor.android.base_core.paging

/**
 * The kind of list a paging request loads. Its name is part of the paging storage keys.
 */
enum class PagingRequestType {
    LiveEvent,
    Movie,
    TvShow
}
