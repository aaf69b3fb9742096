/*
 * Sorts the tracks of a playing item into video, audio and text kinds.
 */
package com.tordanor.android.base_core.domain.media

enum class TrackType {
    VIDEO,
    AUDIO,
    TEXT,
}
