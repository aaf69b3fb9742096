package com.tordanor.media_ui.presentation.mobile

const val EXTRA_CONTROL_TYPE = "control_type"
const val KEY_SAVE_INSTANCE_IS_VIDEO_NORMAL_SCREEN = "KEY_SAVE_INSTANCE_IS_VIDEO_FULL_SCREEN"
const val KEY_SAVE_INSTANCE_VIDEO_PROGRESS = "KEY_SAVE_INSTANCE_VIDEO_PROGRESS"

const val ACTION_PIP_CONTROLS = "ACTION_PIP_CONTROLS"
const val PIP_DATA_OBJECT = "PIP_DATA_OBJECT"
/**
 * Control types are even and request codes are odd, so no control type ever equals a request code.
 */
const val CONTROL_TYPE_PREVIOUS = 2
const val CONTROL_TYPE_PAUSE = 4
const val CONTROL_TYPE_PLAY = 6
const val CONTROL_TYPE_NEXT = 8
const val REQUEST_PREVIOUS = 1
const val REQUEST_PAUSE = 3
const val REQUEST_PLAY = 5
const val REQUEST_NEXT = 7
