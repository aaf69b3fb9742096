/*
 * Exercises PagingEngine with a fake request that serves five items two at a time and records each
 * page it is asked for. Pages for one key build up in pagingObjectsStorage and are emitted through
 * linkPagingSystem. The tests cover the last page, retry after a failure, restarting at page 0,
 * the limit on kept keys, and clearing.
 */
package com.tordanor.android.base_core.paging

import com.tordanor.android.base_core.paging.default_environment.DefaultPagingOptions
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Pages a list of five items with a page size of two, as a feature's paging driver would.
 */
class PagingEngineTest {
    private val items = listOf("a", "b", "c", "d", "e")
    private val key = "12${PagingRequestType.Movie}news3"
    private val askedPages = mutableListOf<Int>()

    /**
     * pool is the number of keys the engine keeps at once, as the test with 2 shows.
     */
    private fun engine(pool: Int = 4) = PagingEngine<String>(DefaultPagingOptions(pageSize = 2), pool)

    /**
     * For page 1 this drops two items and takes c and d. Page 2 gives only e and marks the last
     * page, since 3 * 2 >= 5.
     */
    private val request: suspend (Int, Int) -> PagingWrapper<String> = { page, pageSize ->
        askedPages += page
        val elements = items.drop(page * pageSize).take(pageSize)
        SuccessPagingWrapper(page == 0, (page + 1) * pageSize >= items.size, elements, page, items.size)
    }

    private suspend fun PagingEngine<String>.load(page: Int, key: String = this@PagingEngineTest.key) =
        loadPage(key, page, String::class.java, request)

    @Test
    fun pagesAccumulateUnderTheKeyUntilTheLastPage() = runBlocking {
        val engine = engine()
        val emitted = mutableListOf<List<String>>()
        for (page in 0..2) {
            engine.load(page)
            // first() reads the latest replayed emission after each load, so the list grows by one
            // page each time.
            emitted += engine.linkPagingSystem().first().dataList
        }
        // Past the last page, and a page already loaded, ask nothing.
        engine.load(3)
        engine.load(1)

        assertEquals(listOf(listOf("a", "b"), listOf("a", "b", "c", "d"), items), emitted)
        // Pages 3 and 1 are never requested, because nextPage is null after page 2 and page 1 was
        // already loaded.
        assertEquals(listOf(0, 1, 2), askedPages)
        assertEquals(items, engine.pagingObjectsStorage[key]?.dataList)
        assertNull(engine.pagingObjectsStorage[key]?.nextPage)
    }

    @Test
    fun failedPageKeepsEarlierPagesAndIsAskedAgain() = runBlocking {
        val engine = engine()
        engine.load(0)
        // The failing request keeps the pages already loaded and records page 1 as failed.
        engine.loadPage(key, 1, String::class.java) { page, _ -> ErrorPagingWrapper(page) }

        val failed = engine.linkPagingSystem().first()
        assertEquals(listOf("a", "b"), failed.dataList)
        assertEquals(1, failed.failedPage)

        engine.load(1)
        // The object from before the retry is checked again, so the retry updates it in place and
        // clears failedPage.
        assertEquals(listOf("a", "b", "c", "d"), failed.dataList)
        assertNull(failed.failedPage)
    }

    @Test
    fun pageZeroStartsTheListAgain() = runBlocking {
        val engine = engine()
        engine.load(0)
        engine.load(1)
        // Loading page 0 again resets the list to the first page and sets nextPage back to 1.
        engine.load(0)

        assertEquals(listOf("a", "b"), engine.pagingObjectsStorage[key]?.dataList)
        assertEquals(1, engine.pagingObjectsStorage[key]?.nextPage)
    }

    @Test
    fun newKeyBeyondThePoolDropsTheOldest() = runBlocking {
        val engine = engine(pool = 2)
        engine.load(0, "first")
        engine.load(0, "second")
        engine.load(0, "third")

        // Keys stay in insertion order; with a pool of 2, the third key evicts the first.
        assertEquals(listOf("second", "third"), engine.pagingObjectsStorage.keys.toList())
    }

    @Test
    fun clearPagingDropsSourcesAndLateAnswers() = runBlocking {
        val engine = engine()
        engine.load(0)
        val answer = CompletableDeferred<PagingWrapper<String>>()
        // UNDISPATCHED runs the coroutine until it suspends on answer, so the request is in flight
        // before clearPaging.
        val pending = launch(start = CoroutineStart.UNDISPATCHED) {
            engine.loadPage("other", 0, String::class.java) { _, _ -> answer.await() }
        }

        engine.clearPaging()
        // This answer arrives after the clear, and the assertions below expect it to be neither
        // stored nor emitted.
        answer.complete(SuccessPagingWrapper(true, true, listOf("x"), 0, 1))
        pending.join()

        assertTrue(engine.pagingObjectsStorage.isEmpty())
        assertTrue(engine.linkPagingSystem().replayCache.isEmpty())
    }
}
