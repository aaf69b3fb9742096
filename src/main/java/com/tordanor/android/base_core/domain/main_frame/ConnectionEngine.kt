package com.tordanor.android.base_core.domain.main_frame

/**
 * Handed to the host screen with MainFrameEvent.PrepareEvent, for the connection checks that run beside the
 * main frame; its events go to the main frame's screens.
 */
class ConnectionEngine(
    private val repository: MainFrameRepository,
    private val onEvent: (MainFrameEvent) -> Unit,
)
