package com.tordanor.android.base_core.domain.media

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** StatGatherImpl over a handler that keeps what it is given, as StatisticEngine's hands it on to the server. */
@RunWith(RobolectricTestRunner::class)
class StatGatherImplTest {
    private var stored: List<Stat>? = null
    private val sent = mutableListOf<Collection<Stat>>()
    private val gather = StatGatherImpl(object : StatGatherImpl.StatisticHandler {
        override fun clearOldSessionDataStorage() {
            stored = null
        }

        override fun getOldSessionData(): Collection<Stat>? = stored

        override fun saveStatistic(stats: List<Stat>?) {
            stored = stats
        }

        override fun sendStatistic(collection: Collection<Stat>, headerRequestId: String) {
            sent += collection
        }
    })

    /** The stop that fills the queue past 100 sends the queue once, with the stopped viewing in it once. */
    @Test
    fun aStopThatFillsTheQueueSendsTheStoppedViewingOnce() {
        stored = (1..100L).map { Stat(mediaId = 1000 + it, mediaType = MediaStatisticsType.VOD, start = it, stop = it + 1) }
        gather.startStatSending()
        gather.onGetUrl(7, MediaStatisticsType.TV)
        gather.onMediaStart()
        gather.onMediaStop()
        gather.stopStatSending()

        assertEquals(listOf(101), sent.map { it.size })
        assertEquals(1, sent[0].count { it.mediaId == 7L })
    }
}
