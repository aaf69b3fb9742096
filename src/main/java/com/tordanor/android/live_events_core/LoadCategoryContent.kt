/*
 * Builds one paging page of main-screen rows in two steps: a categories request, then one events
 * request per category, made one after another. Any failed request stops the page at once. It
 * reports the result to MasterBrain and returns an ErrorPagingWrapper for that page number.
 */
package com.tordanor.android.live_events_core

import com.tordanor.android.base_core.domain.BaseIdEntity
import com.tordanor.android.base_core.domain.DataResult
import com.tordanor.android.base_core.domain.RequestStatus
import com.tordanor.android.base_core.domain.main_frame.BrainAction
import com.tordanor.android.base_core.domain.request_model.BaseSortByValues
import com.tordanor.android.base_core.domain.request_model.BaseSortOrderValues
import com.tordanor.android.base_core.paging.ErrorPagingWrapper
import com.tordanor.android.base_core.paging.PagingWrapper
import com.tordanor.android.base_core.paging.SuccessPagingWrapper
import com.tordanor.android.live_events_core.entity.LiveEventsRowContentItem
import com.tordanor.android.live_events_core.entity.LiveEventsRowPagingItem

/** The events a row shows: a TV box's row shows fewer cards. */
private const val ROW_SIZE = 20
/**
 * Each size is the pageSize of the single events request per row, always page 0, so a row never
 * holds more than this many events.
 */
private const val TV_BOX_ROW_SIZE = 10

/**
 * Page categoryPage of the main screen's rows, countRowInRequest categories each with its first events of the
 * selected status, soonest first. isLoadAndSharedPrevious asks the rows in categories again and puts them first.
 * A failed request fails the page and goes to MasterBrain.
 */
suspend fun loadCategoryContent(
    categories: List<LiveEventsRowPagingItem>,
    isTvBox: Boolean,
    isLoadAndSharedPrevious: Boolean,
    categoryPage: Int,
    countRowInRequest: Int,
    useCase: LiveEventsUseCase,
): PagingWrapper<LiveEventsRowContentItem<BaseIdEntity>> {
    val repository = useCase.repository
    val page = repository.getLiveEventCategories(categoryPage, countRowInRequest)
    if (page.requestStatus != RequestStatus.SUCCESS) {
        return failedPage(page, categoryPage, useCase)
    }
    val newRows = page.data?.content.orEmpty()
    // distinctBy keeps the first of each id, so the earlier row wins. For example, categories with
    // ids 1 and 2 plus newRows with ids 2 and 3 give rows 1, 2, 3, which means three events
    // requests.
    val rows = if (isLoadAndSharedPrevious) (categories + newRows).distinctBy { it.id } else newRows
    // map is inline, so the return inside the lambda leaves loadCategoryContent itself, and rows
    // already loaded are dropped with the page.
    val items = rows.map { row ->
        val events = repository.getLiveEvents(
            pageNumber = 0,
            pageSize = if (isTvBox) TV_BOX_ROW_SIZE else ROW_SIZE,
            isLoadCategory = true,
            orderBy = BaseSortOrderValues.ASC.value,
            sortBy = BaseSortByValues.START_TIME.value,
            q = "",
            favorite = false,
            status = useCase.model.state.eventStatus,
            categoryId = row.id,
        )
        if (events.requestStatus != RequestStatus.SUCCESS) {
            return failedPage(events, categoryPage, useCase)
        }
        LiveEventsRowContentItem<BaseIdEntity>(row, events.data?.content.orEmpty())
    }
    // A merged page is marked first because it holds the earlier rows too. A missing page body
    // counts as the last page. Without totalElements, the count is only the rows here.
    return SuccessPagingWrapper(
        isFirst = categoryPage == 0 || isLoadAndSharedPrevious,
        isLast = page.data?.last ?: true,
        elements = items,
        currentPage = categoryPage,
        totalCount = page.data?.totalElements ?: items.size,
    )
}

private suspend fun failedPage(
    result: DataResult<*>,
    categoryPage: Int,
    useCase: LiveEventsUseCase,
): PagingWrapper<LiveEventsRowContentItem<BaseIdEntity>> {
    // The whole failed result goes to MasterBrain before the wrapper is returned, so the caller
    // gets only the page number.
    useCase.masterBrain.onAction(BrainAction.ErrorAction(result))
    return ErrorPagingWrapper(categoryPage)
}
