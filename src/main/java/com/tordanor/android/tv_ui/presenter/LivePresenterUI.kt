/*
 * Forwards the screens' actions to TvUseCase and exposes its current model and event flow, keeping
 * no state of its own.
 */
package com.tordanor.android.tv_ui.presenter

import com.tordanor.android.base_core.domain.Action
import com.tordanor.android.base_core.domain.tv_core.TvModel
import com.tordanor.android.base_ui.media.MediaListPresenter
import com.tordanor.android.tv_core.TvUseCase
import com.tordanor.android.tv_core.entity.TvModelValue
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow

/**
 * The screens' link to live TV.
 */
class LivePresenterUI @Inject constructor(private val useCase: TvUseCase) : MediaListPresenter {
    /**
     * Read anew from the use case on every access.
     */
    val tvModel: TvModel
        get() = useCase.model

    fun onAction(action: Action) = useCase.onAction(action)

    fun linkTvEventFlow(): Flow<TvModelValue> = useCase.eventFlow

    /**
     * Always true here; serviceIsCurrentItemFavorite below reads the actual state.
     */
    override fun isFavoritesPropertyExists(): Boolean = true

    /**
     * Read from the channel as last loaded, which a favourite change updates.
     */
    override fun serviceIsCurrentItemFavorite(): Boolean =
        tvModel.selectedChannelItem?.let { useCase.tvRepository.getChannelItemById(it.id) ?: it }?.isFavorite == true
}
