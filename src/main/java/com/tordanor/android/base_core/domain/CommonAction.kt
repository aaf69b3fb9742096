package com.tordanor.android.base_core.domain

import com.tordanor.android.base_core.domain.bundles.BundleItem
import com.tordanor.android.base_core.domain.live_events.LiveEvent
import com.tordanor.android.base_core.domain.movie.Movie
import com.tordanor.android.base_core.domain.tv_core.ChannelItem
import com.tordanor.android.base_core.domain.tv_core.catchup.CatchupProgramme
import com.tordanor.android.base_core.domain.tv_show.TvShow
import com.tordanor.android.base_core.domain.tv_show.TvShowEpisode
import com.tordanor.android.base_core.domain.tv_show.TvShowSeason
import com.tordanor.android.base_core.domain.udp.UdpDirection

/**
 * Actions that several features handle the same way.
 */
sealed class CommonAction : BaseAction() {
    /**
     * An action that comes from outside the app, such as another device on the network.
     */
    data class ExternalAction(val udpDirection: UdpDirection?) : CommonAction()

    data class RequestUrlAction(val id: Int?) : CommonAction()

    /**
     * newGlobalMovieStackItem is the section to go back to from the search results.
     */
    data class SearchAction(
        val searchString: String?,
        val isNeedNavigate: Boolean,
        val newGlobalMovieStackItem: NavigationItems? = null,
    ) : CommonAction()

    data class DirectNavigateAction(val navigateItems: NavigationItems) : CommonAction()

    /**
     * Asks the feature to refresh the payment state of the item it carries, after a purchase.
     */
    data class CheckPaymentStateAction(
        val programme: CatchupProgramme? = null,
        val liveEvent: LiveEvent? = null,
        val bundleItem: BundleItem? = null,
        val channelItem: ChannelItem? = null,
        val movie: Movie? = null,
        val tvShow: TvShow? = null,
        val season: TvShowSeason? = null,
        val episode: TvShowEpisode? = null,
    ) : CommonAction()

    /**
     * Selects item in the list of the given type, e.g. when going back to My List.
     */
    data class SelectAction(val type: SourceDataType, val item: BaseIdEntity?) : CommonAction()

    data class UpdateFavoriteStateAction(val item: BaseIdEntity, val newValue: Boolean) : CommonAction()

    data class UpdatePlayingPositionAction(
        val currentPosition: Long?,
        val duration: Long?,
        val isVideoFinished: Boolean,
    ) : CommonAction()
}

/**
 * Events that several features send the same way.
 */
sealed class CommonEvent : Event {
    data class VideoEvent(val playerItem: PlayerItem) : CommonEvent()

    data class FavoriteChangedEvent(val newValue: Boolean) : CommonEvent()

    /**
     * The item whose payment state changed, whatever its kind.
     */
    data class RefreshPaymentStateEvent(val item: BaseNameEntity?) : CommonEvent()
}
