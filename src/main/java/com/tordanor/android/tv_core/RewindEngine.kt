package com.tordanor.android.tv_core

import com.tordanor.android.base_core.domain.tv_core.Channel

/**
 * Whether live TV plays in real time or rewound, and where a rewound stream started and goes back to.
 */
class RewindEngine {
    var realTimeChannel: Channel? = null
        private set
    var continueUrl: String? = null
        private set
    var fromSec: Long = 0L
        private set

    fun onUrlRewindLoadFinished(continueUrl: String?, fromSec: Long) {
        realTimeChannel = null
        this.continueUrl = continueUrl
        this.fromSec = fromSec
    }

    fun selectChannelRealTime(channel: Channel?) {
        realTimeChannel = channel
        continueUrl = null
        fromSec = 0L
    }
}
