package com.tordanor.android.vod_ui.presenter.tv_shows

import com.tordanor.android.base_core.domain.Action
import com.tordanor.android.base_core.domain.BaseIdEntity
import com.tordanor.android.base_core.domain.tv_show.TvShowModel
import com.tordanor.android.base_core.paging.PagingSource
import com.tordanor.android.base_ui.media.MediaListPresenter
import com.tordanor.android.vod_core.tv_show.TvShowUseCase
import com.tordanor.android.vod_core.tv_show.entity.TvShowModelValue
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow

/**
 * The screens' link to the TV shows. Shows are favourites or not; the current one is the selected show.
 */
class TvShowPresenterUI @Inject constructor(private val useCase: TvShowUseCase) : MediaListPresenter {
    val tvShowModel: TvShowModel
        get() = useCase.model

    fun onAction(action: Action) = useCase.onAction(action)

    /** The show lists and the seasons' episodes, told apart by their element class. */
    fun linkPagingSystem(): Flow<PagingSource<BaseIdEntity>> = useCase.linkPagingSystem()

    fun linkTvShowEventFlow(): Flow<TvShowModelValue> = useCase.eventFlow

    override fun isFavoritesPropertyExists(): Boolean = true

    override fun serviceIsCurrentItemFavorite(): Boolean = useCase.model.selectedTvShowItem?.isFavorite ?: false
}
