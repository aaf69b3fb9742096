package com.tordanor.android.base_core.paging

/**
 * The answer of a paging request for one page.
 */
sealed class PagingWrapper<out T>

/**
 * A loaded page. currentPage is the page number the server answered; totalCount is the number of
 * elements over all pages.
 */
class SuccessPagingWrapper<T>(
    val isFirst: Boolean,
    val isLast: Boolean,
    val elements: List<T>,
    val currentPage: Int,
    val totalCount: Int
) : PagingWrapper<T>()

/**
 * A failed request; pageNumber is the page that was asked for, so it can be asked again.
 */
class ErrorPagingWrapper<T>(val pageNumber: Int) : PagingWrapper<T>()
