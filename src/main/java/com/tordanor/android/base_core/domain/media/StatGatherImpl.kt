/*
 * Records media viewing intervals as Stat items and hands batches of them to a StatisticHandler
 * for sending and storage. The playback hooks publish SessionEvents, and the observer reacts to
 * them. A start event opens an interval using the media info from the latest GET_NEW_URL. A stop,
 * pause or end event closes that interval and queues it. Each hourly timer tick closes the open
 * interval, reopens it at the same instant and sends the queue. A sent batch stays in
 * responsePendingLists under its request id until success removes it, and snapshots merge the
 * queue, the pending batches and the stored old data.
 */
package com.tordanor.android.base_core.domain.media

import android.util.Log
import com.tordanor.android.base_core.domain.BackgroundExecutor
import rx.Observer
import rx.Subscription
import rx.internal.schedulers.ExecutorScheduler
import rx.schedulers.Schedulers
import rx.subjects.PublishSubject
import rx.subjects.Subject
import java.util.Arrays
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Playback hooks only publish events on subject; queueObserver is the one place that changes
 * currentStatItem and latestReceivedStat and decides when stats are queued or sent. The subject is
 * serialized: events from the hooks' and the timer's threads are handled one at a time, and an
 * event published while one is handled waits until that one is done.
 */
class StatGatherImpl(private val statisticHandler: StatGatherImpl.StatisticHandler) : StatisticGather {
    /**
     * Supplied by the caller; sendStatistic gets the batch together with the request id under
     * which that batch is held in responsePendingLists.
     */
    interface StatisticHandler {
        fun clearOldSessionDataStorage()
        fun getOldSessionData(): Collection<Stat>?
        fun saveStatistic(stats: List<Stat>?)
        fun sendStatistic(collection: Collection<Stat>, headerRequestId: String)
    }

    /**
     * success with a request id drops that batch from responsePendingLists, so later snapshots no
     * longer include it.
     */
    interface StatSendingCallback {
        fun success(key: String?)

        fun failure(key: String?)
    }

    companion object {
        private const val LOG_STAT = "Statistic"
        /**
         * Number of '=' characters placed before the time stamp in a request id.
         */
        private const val X_HEADER_MIN_LENGTH = 20
        /**
         * The queue size above which a back-pressure send is requested.
         */
        private const val STATS_ITEMS_SIZE_FOR_SEND = 100
        /**
         * Period of the send timer, in hours (see startSchedulerEventGeneration).
         */
        private const val SEND_STATISTICS_TIME_STEP = 1
        /**
         * Cap on both the queue and a saved snapshot; when it is exceeded, the oldest items are
         * dropped.
         */
        private const val STATS_ITEMS_MAX_COUNT = 500

        // Request id is the time stamp prefixed with X_HEADER_MIN_LENGTH '=' characters
        @Suppress("SameParameterValue")
        private fun getXRequestIdHeader(currentTime: Long): String {
            // For currentTime 12345 the result is twenty '=' characters followed by "12345".
            val requestId = currentTime.toString()
            val result = CharArray(X_HEADER_MIN_LENGTH)
            Arrays.fill(result, '=')
            return String(result) + requestId
        }
    }

    /**
     * Carries only a type; the three subclasses add a payload, and the observer checks the
     * subclass before reading that payload.
     */
    private open class SessionEvent(val sessionEventType: SessionEventType)

    private class GetNewUrlSessionEvent(val sessionEventData: Stat?) : SessionEvent(SessionEventType.GET_NEW_URL)

    private class AddSnapshotStatisticSessionEvent(val statCollection: Collection<Stat>?) :
        SessionEvent(SessionEventType.ADD_STATISTICS_ITEMS)

    private class AddAgainStatisticSessionEvent(val keyFromPendingList: String) :
        SessionEvent(SessionEventType.ADD_PENDING_STATISTIC_ITEMS)

    private enum class SessionEventType {
        CURRENT_MEDIA_STOP,
        CURRENT_MEDIA_START,
        GET_NEW_URL,
        SEND_STATISTIC,
        ADD_PENDING_STATISTIC_ITEMS,
        ADD_STATISTICS_ITEMS,
        CLEAR_SESSION,
        SEND_STATISTIC_BACK_PRESSURE
    }

    /**
     * Closed intervals waiting to be sent; it holds only the four types that pass
     * filterMediaStatisticTypePerformableByBackEnd.
     */
    private val statQueue = ConcurrentLinkedQueue<Stat>()
    /**
     * The open interval, or null when nothing is playing or there was no media info to start one.
     */
    private var currentStatItem: Stat? = null
    /**
     * Template from the latest onGetUrl; it is null after a non-positive mediaId, and then no
     * interval can start.
     */
    private var latestReceivedStat: Stat? = null
    private var schedulerSubscription: Subscription? = null
    /**
     * Batches handed to sendStatistic but not yet confirmed, keyed by request id.
     */
    private val responsePendingLists = ConcurrentHashMap<String, Collection<Stat>>()
    /**
     * Single thread that runs the periodic send timer.
     */
    private val scheduledExecutorService: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    private val subject: Subject<SessionEvent, SessionEvent> = PublishSubject.create<SessionEvent>().toSerialized()
    private val queueObserver = object : Observer<SessionEvent> {
        override fun onError(e: Throwable) {
        }

        override fun onCompleted() {
        }

        override fun onNext(sessionEvent: SessionEvent) {
            responsePendingLists.forEach {
                Log.i("Stat", " statCollections ${it.value.size}")
            }
            Log.i("Stat", " type ${sessionEvent.sessionEventType?.name ?: "EVENT TYPE ABSENT!!!!"} time=${System.currentTimeMillis()} ".trimIndent())
            Log.i("Stat", "before handling currentStatItem = $currentStatItem\nlatestReceivedStat=$latestReceivedStat")

            when {
                // Closing the interval and reopening it at the same curTime splits an ongoing view
                // at each send without a gap. For example, playback started at 0 and a tick at
                // 3600000 queue [0, 3600000], and a new item starts at 3600000.
                sessionEvent.sessionEventType == SessionEventType.SEND_STATISTIC
                        || SessionEventType.SEND_STATISTIC_BACK_PRESSURE == sessionEvent.sessionEventType -> {
                    val currentStat = currentStatItem
                    if (currentStat != null) {
                        val curTime = System.currentTimeMillis()
                        currentStat.stop = curTime
                        addItemToStatQueue(sessionEvent.sessionEventType, currentStat)
                        startNewCurrentStatItem(curTime)
                    }
                    // Runs even when no interval was open, so items queued by earlier stops still
                    // go out.
                    sendStat()
                }

                // With no open interval this does nothing, so a pause followed by a stop queues
                // only one item.
                SessionEventType.CURRENT_MEDIA_STOP == sessionEvent.sessionEventType -> {
                    val currentStat = currentStatItem
                    if (currentStat != null) {
                        currentStat.watching = false
                        currentStat.stop = System.currentTimeMillis()
                        addItemToStatQueue(sessionEvent.sessionEventType, currentStat)
                        currentStatItem = null

                        Log.i("Stat", "before handling currentStatItem = $currentStatItem\nlatestReceivedStat=$latestReceivedStat")
                    }
                }

                // Replaces the template even during playback; the open item keeps the old media
                // until it is closed. A null payload clears the template.
                SessionEventType.GET_NEW_URL == sessionEvent.sessionEventType -> {
                    val isNeededInstance = sessionEvent is GetNewUrlSessionEvent
                    Log.i("Stat", "sessionEvent.sessionEventData instanceof GetNewUrlSessionEvent = $isNeededInstance")
                    latestReceivedStat = if (sessionEvent is GetNewUrlSessionEvent) sessionEvent.sessionEventData else null
                }

                // Ignored when an interval is already open (onMediaPlayUrl followed by
                // onMediaStart yields one item) or when there is no template.
                SessionEventType.CURRENT_MEDIA_START == sessionEvent.sessionEventType -> {
                    Log.i("Stat", "currentStatItem = $currentStatItem\nlatestReceivedStat=$latestReceivedStat")
                    if (currentStatItem == null && latestReceivedStat != null) {
                        startNewCurrentStatItem(System.currentTimeMillis())
                        // Cannot be null here: startNewCurrentStatItem returns early only when
                        // latestReceivedStat is null, which was checked above.
                        val started = currentStatItem!!
                        Log.i(LOG_STAT, " started stat ${started.start} media ${started.mediaId} statisticsType ${started.mediaType}")
                    }
                }

                SessionEventType.ADD_PENDING_STATISTIC_ITEMS == sessionEvent.sessionEventType -> {
                    if (sessionEvent is AddAgainStatisticSessionEvent) {
                        val currentKeyPendingList = sessionEvent.keyFromPendingList
                        // Removing the batch keeps it from being held as pending while also
                        // queued; it goes out again with the next send, under a new id.
                        val foundPendingList = responsePendingLists.remove(currentKeyPendingList)
                        if (!foundPendingList.isNullOrEmpty()) {
                            addItemToStatQueue(sessionEvent.sessionEventType, *foundPendingList.toTypedArray())
                        }
                    }
                }

                // Used for the stored data that startStatSending restores.
                SessionEventType.ADD_STATISTICS_ITEMS == sessionEvent.sessionEventType -> {
                    if (sessionEvent is AddSnapshotStatisticSessionEvent) {
                        val statsCollection = sessionEvent.statCollection
                        if (!statsCollection.isNullOrEmpty()) {
                            addItemToStatQueue(sessionEvent.sessionEventType, *statsCollection.toTypedArray())
                        }
                    }
                }
            }
            Log.i("Stat", "after handling = $currentStatItem\nlatestReceivedStat=$latestReceivedStat")
        }
    }
    private val responseCallback = object : StatSendingCallback {
        override fun success(key: String?) {
            if (key != null) {
                responsePendingLists.remove(key)
            }
        }

        override fun failure(key: String?) {
        }

    }
    private var subscription: Subscription? = null
    private val schedulersSendStatisticEvent = SessionEvent(SessionEventType.SEND_STATISTIC)

    /**
     * The observer must subscribe before the restored data is published, because a PublishSubject
     * does not replay earlier events. The stored data is cleared before it is queued, so until the
     * next snapshot it lives only in memory.
     */
    override fun startStatSending() {
        subject.subscribeOn(Schedulers.from(BackgroundExecutor.getSafeBackgroundExecutor()))
        subscription = subject.subscribe(queueObserver)
        startSchedulerEventGeneration()

        val oldSessionData = restoreOldSessionData()
        if (!oldSessionData.isNullOrEmpty()) {
            clearOldSessionDataStorage()
            subject.onNext(AddSnapshotStatisticSessionEvent(oldSessionData))
        }
    }

    override fun saveGatheredStat() {
        saveSessionsSnapshot()
    }

    private fun restoreOldSessionData(): Collection<Stat>? {
        return statisticHandler.getOldSessionData()
    }

    private fun clearOldSessionDataStorage() {
        statisticHandler.clearOldSessionDataStorage()
    }

    /**
     * The open currentStatItem is not included. distinct() relies on Stat equality. With 620
     * merged items, only the 500 with the latest start are kept.
     */
    private fun saveSessionsSnapshot() {
        val stats = ArrayList<Stat>(statQueue)
        responsePendingLists.forEach {
            stats.addAll(it.value)
        }
        val oldSessionData = statisticHandler.getOldSessionData()
        if (!oldSessionData.isNullOrEmpty()) {
            stats.addAll(oldSessionData)
        }
        var filteredStats = stats.asSequence().distinct().sortedBy { it.start }.filter { filterMediaStatisticTypePerformableByBackEnd(it) }.toMutableList()
        if (filteredStats.size > STATS_ITEMS_MAX_COUNT) filteredStats = filteredStats.subList(filteredStats.size - STATS_ITEMS_MAX_COUNT, filteredStats.size)
        statisticHandler.saveStatistic(filteredStats)
    }

    private fun startSchedulerEventGeneration() {
        // The guard prevents a second timer; the first tick comes one hour after the start.
        if (schedulerSubscription == null) {
            Log.d("Stat", "startSchedulerEventGeneration ")
            val scheduler = ExecutorScheduler(scheduledExecutorService)
            val worker = scheduler.createWorker()
            schedulerSubscription = worker.schedulePeriodically({ onSchedulerEvent() }
                    , SEND_STATISTICS_TIME_STEP
                    .toLong(), SEND_STATISTICS_TIME_STEP
                    .toLong(), TimeUnit.HOURS)
        }
    }

    override fun stopStatSending() {
        saveSessionsSnapshot()
        cancelSchedulerEventGeneration()
    }

    /**
     * Clearing schedulerSubscription lets a later startStatSending create a new timer.
     */
    private fun cancelSchedulerEventGeneration() {
        schedulerSubscription?.let {
            if (!it.isUnsubscribed) {
                it.unsubscribe()
                schedulerSubscription = null
            }
        }
        subscription?.unsubscribe()
    }

    /**
     * Only these four types are queued or saved; every other mediaType is dropped.
     */
    private fun filterMediaStatisticTypePerformableByBackEnd(it: Stat): Boolean {
        return it.mediaType == MediaStatisticsType.CATCHUP
                || it.mediaType == MediaStatisticsType.VOD
                || it.mediaType == MediaStatisticsType.TV
                || it.mediaType == MediaStatisticsType.RADIO
    }

    private fun addItemToStatQueue(eventType: SessionEventType, vararg stats: Stat) {
        // distinct applies only within this call. Overflow removes from the head, where the oldest
        // items are: 499 queued plus 3 added makes 502, and the two oldest are removed.
        statQueue.addAll(stats.filter { filterMediaStatisticTypePerformableByBackEnd(it) }.distinct())
        while (statQueue.size > STATS_ITEMS_MAX_COUNT) {
            statQueue.remove()
        }
        // The send handler (periodic or back-pressure) sends right after queueing, so only the
        // other events request a back-pressure send. A queue of 101 items triggers a send; 100
        // does not.
        if (statQueue.size > STATS_ITEMS_SIZE_FOR_SEND
                && eventType != SessionEventType.SEND_STATISTIC_BACK_PRESSURE
                && eventType != SessionEventType.SEND_STATISTIC) {
            subject.onNext(SessionEvent(SessionEventType.SEND_STATISTIC_BACK_PRESSURE))
        }
    }

    /**
     * Returns the template's id, which may be newer than the media of the open interval.
     */
    override fun getCurrentMediaId(): Long? {
        return latestReceivedStat?.mediaId
    }

    /**
     * A mediaId of zero or less publishes a null payload, which clears the template.
     */
    override fun onGetUrl(mediaId: Long, mediaStatisticsType: MediaStatisticsType) {
        Log.i("Stat", " onGetUrl time=${System.currentTimeMillis()} ".trimIndent())
        val stat = if (mediaId > 0) Stat().apply {
            this.mediaId = mediaId
            mediaType = mediaStatisticsType
        } else null
        subject.onNext(GetNewUrlSessionEvent(stat))
    }

    /**
     * Both this method and onMediaStart publish the same start event; the observer ignores the
     * second one while an interval is open.
     */
    override fun onMediaPlayUrl() {
        Log.d("Stat", "onMediaPlayUrl() time=${System.currentTimeMillis()} ".trimIndent())
        generateStartEvent()
    }

    override fun onMediaStart() {
        Log.d("Stat", "onMediaStart() time=${System.currentTimeMillis()} ".trimIndent())
        generateStartEvent()
    }

    override fun onMediaStop() {
        Log.d("Stat", "onMediaStop() time=${System.currentTimeMillis()} ".trimIndent())
        generateStopEvent()
    }

    override fun onMediaPause() {
        Log.i("Stat", "onMediaPause() time=${System.currentTimeMillis()} ".trimIndent())
        generateStopEvent()
    }

    override fun onEnded() {
        Log.i("Stat", " onEnded() time=${System.currentTimeMillis()} ".trimIndent())
        generateStopEvent()
    }

    /**
     * Runs on the timer thread and reuses one event instance for every tick.
     */
    private fun onSchedulerEvent() {
        Log.i("Stat", " onSchedulerEvent() time=${System.currentTimeMillis()} ".trimIndent())
        subject.onNext(schedulersSendStatisticEvent)
    }

    /**
     * Asks the observer to queue again the pending batch stored under headerId.
     */
    private fun onUnsuccessfulReport(headerId: String) {
        subject.onNext(AddAgainStatisticSessionEvent(headerId))
    }

    private fun generateStopEvent() {
        subject.onNext(SessionEvent(SessionEventType.CURRENT_MEDIA_STOP))
    }

    private fun generateStartEvent() {
        subject.onNext(SessionEvent(SessionEventType.CURRENT_MEDIA_START))
    }

    /**
     * Copies the media fields from the template; stop stays unset until the interval is closed.
     */
    private fun startNewCurrentStatItem(startTime: Long) {
        val currentLatestStat = latestReceivedStat ?: return
        currentStatItem = Stat().also {
            it.watching = true
            it.mediaId = currentLatestStat.mediaId
            it.urlPlatformType = currentLatestStat.urlPlatformType
            it.mediaType = currentLatestStat.mediaType
            it.start = startTime
        }
    }

    /**
     * The batch is registered as pending before it is handed to the handler, so a success callback
     * that arrives during sendStatistic can find it. Nothing is sent when the queue is empty.
     */
    private fun sendStat() {
        if (!statQueue.isEmpty()) {
            val forSending: ArrayList<Stat> = ArrayList(statQueue)
            statQueue.clear()
            val xRequestId = getXRequestId(System.currentTimeMillis())
            responsePendingLists[xRequestId] = forSending
            statisticHandler.sendStatistic(forSending, xRequestId)
        }
    }

    private fun getXRequestId(timeStamp: Long): String {
        return getXRequestIdHeader(timeStamp)
    }

    /**
     * Gives the sending side the callback that clears confirmed batches.
     */
    fun getResponseCallback(): StatSendingCallback {
        return responseCallback
    }
}
