package com.tordanor.android.live_events_core.paging

import com.tordanor.android.base_core.domain.AppConfigProvider
import com.tordanor.android.base_core.domain.BaseIdEntity
import com.tordanor.android.base_core.domain.SourceDataType
import com.tordanor.android.base_core.domain.live_events.LiveEvent
import com.tordanor.android.base_core.domain.live_events.LiveEventStatus
import com.tordanor.android.base_core.domain.request_model.BaseSortByValues
import com.tordanor.android.base_core.domain.request_model.BaseSortOrderValues
import com.tordanor.android.base_core.paging.PagingEngine
import com.tordanor.android.base_core.paging.PagingRequestType
import com.tordanor.android.base_core.paging.PagingWrapper
import com.tordanor.android.live_events_core.entity.LiveEventsRowContentItem
import com.tordanor.android.live_events_core.entity.LiveEventsRowPagingItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The rows one rows request asks for. */
private const val ROWS_IN_REQUEST = 5

private const val ROWS_KEY = "Rows"

/**
 * Loads in scope the first page of the events of type and status whose names hold q, sorted by sortBy in
 * sortOrder, under the key "<subCategoryId><requestType><q><typeId>"; request asks the server for a page.
 * isNeedDropPrevObjectForType first drops every list stored before, so none of them is shown again;
 * pageSize, when given, replaces the paging options' page size.
 */
fun PagingEngine<BaseIdEntity>.getLiveEventPaging(
    scope: CoroutineScope,
    type: SourceDataType,
    requestType: PagingRequestType,
    sortBy: BaseSortByValues,
    sortOrder: BaseSortOrderValues,
    isCategoryLoad: Boolean,
    status: LiveEventStatus?,
    request: suspend (Int, Int, LiveEventStatus?, Boolean, SourceDataType, BaseSortByValues, BaseSortOrderValues, String) -> PagingWrapper<LiveEvent>,
    isNeedDropPrevObjectForType: Boolean,
    subCategoryId: Int?,
    pageSize: Int?,
    q: String,
) {
    if (isNeedDropPrevObjectForType) {
        clearPaging()
    }
    val key = "${subCategoryId ?: ""}$requestType$q${type.typeId}"
    scope.launch {
        loadPage(key, 0, LiveEvent::class.java) { page, size ->
            request(page, pageSize ?: size, status, isCategoryLoad, type, sortBy, sortOrder, q)
        }
    }
}

/**
 * Loads in coroutineScope the first rows of the main screen through pagingRequest. Unless
 * isNeedDropPrevObjectForType, the rows stored before are asked again with them. isPreloadDetailsRequestEnabled
 * asks for nothing more: no row has details to preload.
 */
fun PagingEngine<BaseIdEntity>.getRowsTypePaging(
    coroutineScope: CoroutineScope,
    pagingRequest: suspend (Int, List<LiveEventsRowPagingItem>, Boolean, Boolean, Boolean, Int) -> PagingWrapper<LiveEventsRowContentItem<BaseIdEntity>>,
    isForEvent: Boolean,
    isNeedDropPrevObjectForType: Boolean,
    isPreloadDetailsRequestEnabled: Boolean,
) {
    val key = ROWS_KEY + if (isForEvent) PagingRequestType.LiveEvent else ""
    val previous = if (isNeedDropPrevObjectForType) {
        emptyList()
    } else {
        pagingObjectsStorage[key]?.dataList.orEmpty().filterIsInstance<LiveEventsRowContentItem<*>>().map { it.row }
    }
    coroutineScope.launch {
        loadPage(key, 0, LiveEventsRowContentItem::class.java) { page, _ ->
            pagingRequest(page, previous, false, AppConfigProvider.config.isTvBox, previous.isNotEmpty(), ROWS_IN_REQUEST)
        }
    }
}
