package com.tordanor.android.base_core.domain.tv_core

import kotlinx.coroutines.CoroutineScope

/**
 * The channels of the account, loaded from the server and kept for the session.
 */
interface TVRepository {
    /**
     * Loads the channel list in scope; the list is empty until it has loaded.
     */
    fun initData(scope: CoroutineScope)

    fun isChannelsEmpty(): Boolean

    /**
     * The channel to start with: the given id when the account has that channel, else the first one.
     */
    fun getStartChannelId(preferredId: Int?): Int?
}
