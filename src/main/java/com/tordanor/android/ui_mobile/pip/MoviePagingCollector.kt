/*
 * Stores the first emitted movie page in the view model, keeping only non-null movies that are not
 * ACL-blocked and have no price settings.
 */
package com.tordanor.android.ui_mobile.pip

import com.tordanor.android.base_core.domain.movie.Movie
import com.tordanor.android.base_core.paging.PagingSource

import kotlinx.coroutines.flow.FlowCollector

class MoviePagingCollector(private val viewModel: MobilePipViewModel) : FlowCollector<PagingSource<Movie>> {
    override suspend fun emit(value: PagingSource<Movie>) {
        // Once a list is stored, later emissions are ignored.
        if (viewModel.moviePagingSource == null) {
            viewModel.moviePagingSource = value.dataList?.filter { it != null && !it.isBlockedByAcl }?.filter { it?.priceSettings == null }
        }
    }

}
