package com.tordanor.android.base_core.domain.main_frame

import com.tordanor.android.base_core.domain.DataResult
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.announcement.AnnouncementList

/**
 * Where navigation came from (previous), where it goes, and the section that holds the destination.
 */
data class FeatureConfig(
    val previous: NavigationItems?,
    val currentNavigationDestination: NavigationItems,
    val global: NavigationItems,
)

/**
 * What the app shows as a whole: the sections, login, or an error.
 */
sealed class AppState(val featureConfig: FeatureConfig?) {
    object InitState : AppState(null)
    class MainState(featureConfig: FeatureConfig) : AppState(featureConfig)
    class LoginState(featureConfig: FeatureConfig) : AppState(featureConfig)
    class ErrorState(val dataResult: DataResult<*>, featureConfig: FeatureConfig?) : AppState(featureConfig)
}

sealed class MainFrameEvent {
    object AppStateChangedEvent : MainFrameEvent()
    data class PrepareEvent(val connectionEngine: ConnectionEngine?) : MainFrameEvent()
    data class AnnouncementsEvent(val announcements: AnnouncementList) : MainFrameEvent()
}

data class MainFrameDomainValue(val model: MainFrameDomainModel, val event: MainFrameEvent)

/**
 * The main frame's state and the flags the host screen reads.
 */
class MainFrameDomainModel {
    private var domainState: AppState = AppState.InitState
    var isMenuNeedShowByDefault = true
        private set
    var isNavigationCanBeShow = false
        private set
    var isNeedSimulateCleanStart = false
        private set
    var isUserInteractionActive = false

    fun getDomainState(): AppState = domainState

    fun setDomainState(state: AppState) {
        domainState = state
    }

    fun setIsMenuNeedShowByDefault(value: Boolean) {
        isMenuNeedShowByDefault = value
    }

    fun setNavigationCanBeShow(value: Boolean) {
        isNavigationCanBeShow = value
    }

    fun setNeedSimulateCleanStart(value: Boolean) {
        isNeedSimulateCleanStart = value
    }
}
