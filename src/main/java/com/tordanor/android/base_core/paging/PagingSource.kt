package com.tordanor.android.base_core.paging

/**
 * The pages loaded so far under one storage key, in page order. The engine updates it and emits it
 * again after each answered request.
 */
class PagingSource<T>(private val elementClass: Class<*>) {
    /** The elements of all pages loaded so far. */
    var dataList: List<T> = emptyList()
        private set

    /** The page to ask for next; null once the last page is in. */
    var nextPage: Int? = 0
        private set

    /** The page whose request failed, to be asked again; null once a page loads. */
    var failedPage: Int? = null
        private set

    /** The class of the elements, so collectors of a shared flow can tell the lists apart. */
    fun retrieveClass(): Class<*> = elementClass

    /** A first page (or page 0) starts the list again; the last page, or all totalCount elements, end it. */
    internal fun addPage(page: SuccessPagingWrapper<T>) {
        dataList = if (page.isFirst || page.currentPage == 0) page.elements else dataList + page.elements
        failedPage = null
        nextPage = if (page.isLast || dataList.size >= page.totalCount) null else page.currentPage + 1
    }

    /** Puts element in place of each element that isSame picks, as a changed item of the list. */
    fun replace(element: T, isSame: (T) -> Boolean) {
        dataList = dataList.map { if (isSame(it)) element else it }
    }

    internal fun fail(pageNumber: Int) {
        failedPage = pageNumber
    }
}
