package com.tordanor.android.base_core.utils.youbora

import com.npaw.youbora.lib6.plugin.Options
import com.npaw.youbora.lib6.plugin.Plugin

/**
 * The playback analytics settings. Login fills in the account, network and device; each player gets a
 * plugin with them.
 */
object YouboraConfigManager {
    var youboraOption: Options = Options()

    fun getYouboraPlugin(): Plugin = Plugin(youboraOption)
}
