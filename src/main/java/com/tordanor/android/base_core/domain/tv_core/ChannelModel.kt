package com.tordanor.android.base_core.domain.tv_core

/**
 * The channel the user is on, shared by live TV and catch-up; one for the app.
 */
class ChannelModel {
    @Volatile
    var selectedChannelItem: ChannelItem? = null

    fun clear() {
        selectedChannelItem = null
    }
}
