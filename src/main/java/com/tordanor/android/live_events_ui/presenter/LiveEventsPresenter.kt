/*
 * Passes screen actions to the shared LiveEventsUseCase and exposes its model and event flow. The
 * favourites answers come from the selected event.
 */
package com.tordanor.android.live_events_ui.presenter

import com.tordanor.android.base_core.domain.Action
import com.tordanor.android.base_ui.media.MediaListPresenter
import com.tordanor.android.live_events_core.LiveEventsModel
import com.tordanor.android.live_events_core.LiveEventsModelValue
import com.tordanor.android.live_events_core.LiveEventsUseCase
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow

/**
 * The screens' link to live events.
 */
class LiveEventsPresenter @Inject constructor(private val useCase: LiveEventsUseCase) : MediaListPresenter {
    val model: LiveEventsModel
        get() = useCase.model

    fun onAction(action: Action) = useCase.onAction(action)

    fun linkEventFlow(): Flow<LiveEventsModelValue> = useCase.eventFlow

    override fun isFavoritesPropertyExists(): Boolean = true

    /**
     * This is false when nothing is selected, because the null-safe call yields null and null is
     * not equal to true.
     */
    override fun serviceIsCurrentItemFavorite(): Boolean = model.selectedItem?.isFavorite == true
}
