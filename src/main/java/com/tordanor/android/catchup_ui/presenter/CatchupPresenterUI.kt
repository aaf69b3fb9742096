/*
 * Forwards model reads, actions and the event flow straight to CatchupUseCase and holds no state
 * of its own.
 */
package com.tordanor.android.catchup_ui.presenter

import com.tordanor.android.base_core.domain.Action
import com.tordanor.android.base_ui.media.MediaListPresenter
import com.tordanor.android.catchup_core.CatchupUseCase
import com.tordanor.android.catchup_core.entity.CatchupModel
import com.tordanor.android.catchup_core.entity.CatchupModelValue
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow

/**
 * The screens' link to catch-up. Programmes are not favourites.
 */
class CatchupPresenterUI @Inject constructor(private val useCase: CatchupUseCase) : MediaListPresenter {
    /**
     * This is a getter, so each read returns whatever model the use case holds at that moment.
     */
    val model: CatchupModel
        get() = useCase.model

    fun onAction(action: Action) = useCase.onAction(action)

    fun linkEventFlow(): Flow<CatchupModelValue> = useCase.eventFlow

    override fun isFavoritesPropertyExists(): Boolean = false

    /**
     * Both favourite checks always return false, whatever programme is playing.
     */
    override fun serviceIsCurrentItemFavorite(): Boolean = false
}
