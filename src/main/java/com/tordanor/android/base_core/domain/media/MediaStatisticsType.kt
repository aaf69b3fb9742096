package com.tordanor.android.base_core.domain.media

/**
 * The kind of content a viewing statistic is about.
 */
enum class MediaStatisticsType {
    TV,
    RADIO,
    CATCHUP,
    VOD,
    TvSHOW,
    LIVE_EVENT,
}
