package com.npaw.youbora.lib6.plugin

import com.npaw.youbora.lib6.exoplayer2.Exoplayer2Adapter

/**
 * Stand-in for the analytics library's plugin (see stubs/youbora/README.md): it reports nothing.
 */
class Plugin(options: Options) {
    var adapter: Exoplayer2Adapter? = null

    fun fireError(code: String?, msg: String?, errorMetadata: String?) {}
}
