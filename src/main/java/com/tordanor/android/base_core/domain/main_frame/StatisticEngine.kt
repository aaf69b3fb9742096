/*
 * Connects a statistics gatherer to a MainFrameRepository: the gatherer calls back through the
 * handler to save, fetch, clear and send statistics, and the repository does that work. Every
 * handler call does nothing until setRepository is called. Start, save and stop act only when
 * stream report statistics are enabled in the app config.
 */
package com.tordanor.android.base_core.domain.main_frame

import com.tordanor.android.base_core.domain.AppConfigProvider
import com.tordanor.android.base_core.domain.DefaultDomainScope
import com.tordanor.android.base_core.domain.RequestStatus
import com.tordanor.android.base_core.domain.media.Stat
import com.tordanor.android.base_core.domain.media.StatGatherImpl
import com.tordanor.android.base_core.qa.SPlog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object StatisticEngine {

    private val defaultScope = DefaultDomainScope()
    private var repository: MainFrameRepository? = null
    val statGatherImpl: StatGatherImpl

    private val statisticHandler = object : StatGatherImpl.StatisticHandler {
        override fun saveStatistic(stats: List<Stat>?) {
            repository?.saveStatistic(stats)
        }

        override fun getOldSessionData(): Collection<Stat>? {
            return repository?.getOldSessionStatisticData()
        }

        override fun clearOldSessionDataStorage() {
            repository?.clearOldSessionStatisticData()
        }

        override fun sendStatistic(
            collection: Collection<Stat>,
            headerRequestId: String
        ) {
            // Sending runs on the IO dispatcher. A null repository gives a null result, which
            // counts as failure, so the gatherer still gets a callback keyed by headerRequestId.
            defaultScope.launch(Dispatchers.IO) {
                val result = repository?.sendStatistic(
                    collection,
                    headerRequestId,
                )
                if (result?.requestStatus == RequestStatus.SUCCESS) {
                    statGatherImpl.getResponseCallback().success(headerRequestId)
                } else {
                    statGatherImpl.getResponseCallback().failure(headerRequestId)
                }
            }
        }
    }

    init {
        // Built in init because it needs statisticHandler, whose initializer runs first since
        // property initializers and init blocks run in source order.
        statGatherImpl = StatGatherImpl(statisticHandler)
    }

    fun setRepository(repository: MainFrameRepository) {
        this.repository = repository
    }

    fun initStatSending() {
        if (AppConfigProvider.getConfig().systemProvider.isEnabledStreamReportStatistic) {
            SPlog.d("Stat", " statGatherImpl.startStatSending() ")
            statGatherImpl.startStatSending()
        } else {
            // When reporting is disabled, null is passed to the repository's save instead of
            // starting the gatherer.
            statisticHandler.saveStatistic(null)
        }
    }

    fun saveGatheredStat() {
        if (AppConfigProvider.getConfig().systemProvider.isEnabledStreamReportStatistic)
            statGatherImpl.saveGatheredStat()
    }

    fun stopStatSending() {
        if (AppConfigProvider.getConfig().systemProvider.isEnabledStreamReportStatistic) {
            SPlog.d("Stat", " statGatherImpl.startStatSending() ")
            statGatherImpl.stopStatSending()
        }
    }
}
