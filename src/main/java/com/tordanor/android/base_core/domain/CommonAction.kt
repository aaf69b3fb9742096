package com.tordanor.android.base_core.domain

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
    data class RefreshPaymentStateEvent(val programme: BaseNameEntity?) : CommonEvent()
}
