package com.tordanor.android.base_core.domain.maintenance

import com.tordanor.android.base_core.domain.DataResult
import com.tordanor.android.base_core.domain.RequestStatus
import com.tordanor.android.base_core.domain.main_frame.MainFrameRepository
import com.tordanor.android.repository.media.data_source.MediaRepositoryDataSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The housekeeping of a running app: offline DRM licences older than a day are dropped, and on a TV box,
 * which stays on for days, the session is refreshed each time its period passes.
 */
class MaintenanceEngine(
    private val repository: MainFrameRepository,
    private val maintenanceRepository: MediaRepositoryDataSource,
) {
    fun interface MaintenanceListener {
        /**
         * A session refresh failed; the result says why.
         */
        fun onSessionRefreshFailed(result: DataResult<*>)
    }

    fun initData(scope: CoroutineScope, listener: MaintenanceListener, isTvBox: Boolean) {
        scope.launch {
            val now = System.currentTimeMillis()
            if (now - maintenanceRepository.getLastDrmClearTime() > DAY_MILLIS) {
                maintenanceRepository.clearOldDrmLicensesKeyId(now - DAY_MILLIS)
                maintenanceRepository.saveLatDrmLicenseClearTime(now)
            }
            while (isTvBox && isActive) {
                delay(repository.getRefreshSessionPeriodMin() * MINUTE_MILLIS)
                val result = repository.refreshSession()
                if (result.requestStatus == RequestStatus.SUCCESS) {
                    repository.setLastSessionRefreshingTime(System.currentTimeMillis())
                } else {
                    listener.onSessionRefreshFailed(result)
                }
            }
        }
    }

    private companion object {
        const val MINUTE_MILLIS = 60_000L
        const val DAY_MILLIS = 24 * 60 * MINUTE_MILLIS
    }
}
