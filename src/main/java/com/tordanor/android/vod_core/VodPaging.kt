package com.tordanor.android.vod_core

import com.tordanor.android.base_core.domain.Content
import com.tordanor.android.base_core.domain.DataResult
import com.tordanor.android.base_core.domain.RequestStatus
import com.tordanor.android.base_core.domain.VodCategory
import com.tordanor.android.base_core.domain.VodCategoryRow
import com.tordanor.android.base_core.domain.main_frame.BrainAction
import com.tordanor.android.base_core.domain.main_frame.MasterBrain
import com.tordanor.android.base_core.paging.ErrorPagingWrapper
import com.tordanor.android.base_core.paging.PagingWrapper
import com.tordanor.android.base_core.paging.SuccessPagingWrapper

/** How many category rows of a main page one request loads. */
internal const val ROWS_PER_REQUEST = 5

/**
 * A server page as the paging engine keeps it. An error goes to MasterBrain and leaves the page to be asked again.
 */
internal suspend fun <T> MasterBrain.toPagingWrapper(page: Int, result: DataResult<Content<out T>>): PagingWrapper<T> {
    val content = result.data
    if (result.requestStatus is RequestStatus.ERROR || content == null) {
        onAction(BrainAction.ErrorAction(result))
        return ErrorPagingWrapper(page)
    }
    return SuccessPagingWrapper(
        content.first ?: (page == 0), content.last ?: true, content.content.orEmpty(), content.number ?: page,
        content.totalElements ?: 0,
    )
}

/**
 * The rows of a main page: ROWS_PER_REQUEST categories from startPosition, each with the first page of its items
 * (firstPage), and a See all button where the list has more and the screen wants one. Null after an error, which
 * goes to MasterBrain.
 */
internal suspend fun <T> MasterBrain.loadCategoryRows(
    categories: DataResult<List<VodCategory>>,
    startPosition: Int,
    isNeedSeeAllButton: Boolean,
    firstPage: suspend (categoryId: Int) -> DataResult<Content<T>>,
): List<VodCategoryRow<T>>? {
    if (categories.requestStatus is RequestStatus.ERROR) {
        onAction(BrainAction.ErrorAction(categories))
        return null
    }
    val rows = ArrayList<VodCategoryRow<T>>()
    for (category in categories.data.orEmpty().drop(startPosition).take(ROWS_PER_REQUEST)) {
        val page = firstPage(category.id)
        val content = page.data
        if (page.requestStatus is RequestStatus.ERROR || content == null) {
            onAction(BrainAction.ErrorAction(page))
            return null
        }
        rows.add(VodCategoryRow(category, content.content.orEmpty(), isNeedSeeAllButton && content.last == false))
    }
    return rows
}
