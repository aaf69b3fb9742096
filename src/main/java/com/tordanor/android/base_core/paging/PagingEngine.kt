package com.tordanor.android.base_core.paging

import com.tordanor.android.base_core.paging.default_environment.DefaultPagingOptions
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Loads lists page by page and keeps them as PagingSources under the keys the features give
 * ("<subCategoryId><PagingRequestType><search string><typeId>"). It keeps at most maxDataContainerPool
 * sources: a new key drops the oldest one.
 */
class PagingEngine<T>(private val options: DefaultPagingOptions, private val maxDataContainerPool: Int) {
    private val lock = Any()
    private val storage = LinkedHashMap<String, PagingSource<T>>()
    private val loadMutex = Mutex()

    /** Counts clearPaging calls, so an answer that arrives after a clearing is dropped. */
    private var clearCount = 0

    /**
     * Replays the latest source to a late collector. Emitting never waits: a slow collector keeps the
     * latest emissions, one for each source the storage may hold.
     */
    private val pagingFlow = MutableSharedFlow<PagingSource<T>>(
        replay = 1,
        extraBufferCapacity = maxDataContainerPool,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /** A copy of the stored sources, oldest first. */
    val pagingObjectsStorage: Map<String, PagingSource<T>>
        get() = synchronized(lock) { LinkedHashMap(storage) }

    /** Emits a source each time one of its pages loads or fails. */
    fun linkPagingSystem(): SharedFlow<PagingSource<T>> = pagingFlow

    /**
     * Asks request for page number page of the list under key, then stores and emits the updated source.
     * Page 0 always asks and starts the list again; any other page asks only when it is the source's
     * nextPage, so nothing is asked past the last page or twice. One load runs at a time.
     */
    suspend fun loadPage(
        key: String,
        page: Int,
        elementClass: Class<out T>,
        request: suspend (page: Int, pageSize: Int) -> PagingWrapper<T>
    ) {
        loadMutex.withLock {
            val clearCountAtStart = synchronized(lock) {
                if (page != 0 && storage[key]?.nextPage != page) return
                clearCount
            }
            val result = request(page, options.pageSize)
            synchronized(lock) {
                if (clearCount != clearCountAtStart) return
                val source = storage.getOrPut(key) { PagingSource(elementClass) }
                while (storage.size > maxDataContainerPool) storage.remove(storage.keys.first())
                when (result) {
                    is SuccessPagingWrapper -> source.addPage(result)
                    is ErrorPagingWrapper -> source.fail(result.pageNumber)
                }
                pagingFlow.tryEmit(source)
            }
        }
    }

    /** Drops all sources, the one a late collector would get, and any answer still on its way. */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun clearPaging() {
        synchronized(lock) {
            storage.clear()
            clearCount++
            pagingFlow.resetReplayCache()
        }
    }
}
