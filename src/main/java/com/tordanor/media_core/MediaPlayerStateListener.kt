/*
 * Receives each new player snapshot as a MediaModel.
 */
package com.tordanor.media_core

interface MediaPlayerStateListener {
    fun onMediaPlayerStateChange(newMediaModel: MediaModel)
}
