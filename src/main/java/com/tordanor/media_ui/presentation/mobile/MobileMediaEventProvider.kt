package com.tordanor.media_ui.presentation.mobile

/**
 * What a phone player screen does on the user's and the player's events. A screen with nothing to buy or
 * lock leaves the paid button and the lock as they are.
 */
interface MobileMediaEventProvider {
    fun onVolumeEnable()
    fun onVolumeDisable()
    fun onFullScreen()
    fun onSmallScreen()
    fun moveToNext()
    fun moveToPrevious()
    fun requestUrl(isNewUrlNeed: Boolean)
    fun updatePlayingPositionEvent(currentPosition: Long?, videoDuration: Long?, isVideoFinished: Boolean)

    fun onPaidButtonClicked() {}
    fun onItemLocked() {}
}
