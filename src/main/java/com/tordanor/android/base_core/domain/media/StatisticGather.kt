/*
 * Contract of a playback statistics collector: start and stop control sending, saveGatheredStat
 * persists data, and the media hooks mark viewing intervals.
 */
package com.tordanor.android.base_core.domain.media

interface StatisticGather {
    fun startStatSending()

    fun stopStatSending()

    fun saveGatheredStat()

    fun getCurrentMediaId(): Long?

    fun onGetUrl(mediaId: Long, mediaStatisticsType: MediaStatisticsType)

    fun onMediaStart()

    fun onMediaPlayUrl()

    fun onMediaStop()

    fun onMediaPause()

    fun onEnded()
}
