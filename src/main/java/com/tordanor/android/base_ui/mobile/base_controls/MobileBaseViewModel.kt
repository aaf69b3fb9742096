package com.tordanor.android.base_ui.mobile.base_controls

import androidx.lifecycle.ViewModel

import com.tordanor.android.base_core.domain.Action
import com.tordanor.android.base_ui.media.MediaListPresenter

/**
 * Base of the phone screens' view models: a screen hands every user action to onAction.
 */
abstract class MobileBaseViewModel : ViewModel() {
    abstract fun onAction(action: Action)

    abstract fun setStubStrategy()

    abstract fun setDefaultStrategy()

    /**
     * The list the player's media service reads favourites from; null when the screen has none.
     */
    open fun getMediaListPresenter(): MediaListPresenter? = null
}
