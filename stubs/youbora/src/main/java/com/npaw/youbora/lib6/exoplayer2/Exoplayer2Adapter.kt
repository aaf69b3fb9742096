package com.npaw.youbora.lib6.exoplayer2

import com.google.android.exoplayer2.ExoPlayer

/**
 * Stand-in for the analytics library's player adapter (see stubs/youbora/README.md): it does nothing.
 */
class Exoplayer2Adapter(player: ExoPlayer)
