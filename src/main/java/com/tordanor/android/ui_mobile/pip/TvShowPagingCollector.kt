/*
 * Routes paging emissions for the picture-in-picture view model by element class: an episode
 * source is stored once, and any other source triggers a request for the selected show and
 * season's episodes.
 */
package com.tordanor.android.ui_mobile.pip

import com.tordanor.android.base_core.domain.BaseIdEntity
import com.tordanor.android.base_core.domain.tv_show.TvShowAction
import com.tordanor.android.base_core.domain.tv_show.TvShowEpisode
import com.tordanor.android.base_core.paging.PagingSource

import kotlinx.coroutines.flow.FlowCollector

class TvShowPagingCollector(private val viewModel: MobilePipViewModel) : FlowCollector<PagingSource<BaseIdEntity>> {
    override suspend fun emit(value: PagingSource<BaseIdEntity>) {
        // The cast below relies on this class check; episode sources arriving after one is stored
        // are dropped.
        if (value.retrieveClass() == TvShowEpisode::class.java) {
            if (viewModel.tvShowPagingSource == null) {
                viewModel.tvShowPagingSource = value as PagingSource<TvShowEpisode>
            }
        } else {
            viewModel.onAction(TvShowAction.RequestTvShowEpisodes(viewModel.selectedTvShow?.id, viewModel.selectedTvShowSeason?.id))
        }
    }
}
