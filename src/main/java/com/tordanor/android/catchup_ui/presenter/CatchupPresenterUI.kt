package com.tordanor.android.catchup_ui.presenter

import com.tordanor.android.base_core.domain.Action
import com.tordanor.android.base_core.domain.Event
import com.tordanor.android.base_ui.media.MediaListPresenter
import com.tordanor.android.catchup_core.CatchupUseCase
import com.tordanor.android.catchup_core.entity.CatchupModel
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The screens' link to catch-up. Programmes are not favourites.
 */
class CatchupPresenterUI @Inject constructor(private val useCase: CatchupUseCase) : MediaListPresenter {
    val model: CatchupModel
        get() = useCase.model

    fun onAction(action: Action) = useCase.onAction(action)

    fun linkEventFlow(): Flow<Event> = useCase.eventFlow.map { it.event }

    override fun isFavoritesPropertyExists(): Boolean = false

    override fun serviceIsCurrentItemFavorite(): Boolean = false
}
