package com.npaw.youbora.lib6

/**
 * Stand-in for the analytics library's log settings (see stubs/youbora/README.md); it does nothing.
 */
class YouboraLog {
    enum class Level { VERBOSE }

    companion object {
        fun setDebugLevel(level: Level) {}
    }
}
