package com.tordanor.android.base_ui.mobile

/**
 * Type of the chat view that MobileRouter.getChatView hands out.
 */
interface MobileChatProvider
