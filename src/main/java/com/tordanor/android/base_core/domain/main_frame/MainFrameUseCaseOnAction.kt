/*
 * Handles each main-frame action inside MainFrameUseCase. Cold navigation goes ahead only when the
 * destination changes and the feature is allowed. It resets PIN lock values, has masterBrain clear
 * the affected sections, then builds a FeatureConfig from the previous and new destinations and
 * applies it. Start either validates connection and session or, in error or login state, shows the
 * menu, hides navigation and emits a state-change event. PreStart lazily creates the maintenance
 * and connection engines, initialises maintenance and the TV repository, and emits a prepare event
 * carrying the connection engine.
 */
package com.tordanor.android.base_core.domain.main_frame

import com.tordanor.android.base_core.PinCodeLockedUtils
import com.tordanor.android.base_core.domain.Action
import com.tordanor.android.base_core.domain.AppConfigProvider
import com.tordanor.android.base_core.domain.CommonAction
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.getFeatureGlobalItem
import com.tordanor.android.base_core.domain.maintenance.MaintenanceEngine
import com.tordanor.android.base_core.qa.SPlog

internal suspend fun MainFrameUseCase.onActionStep(action: Action) {
    // Actions not matched here, BackAction included, fall through with no effect.
    when (action) {
        is MainFrameAction.ColdNavigationAction -> {
            SPlog.d(
                "MainFrame_Core",
                " MainFrameUseCase cold navigation for ${action.navigationItems}"
            )
            // A null featureConfig makes the comparison true, so the first navigation is never
            // skipped as a repeat.
            if (mainFrame.getDomainState().featureConfig?.currentNavigationDestination != action.navigationItems && isNavigationEnable()) {
                val isRequestedNavigationEnable = isFeatureEnable(action.navigationItems, repository)
                val isTvChannel = action.navigationItems == NavigationItems.TV_PLAYER
                // The empty-repository check runs only for TV_PLAYER, so other destinations are
                // never blocked by it.
                val isTVRepoIsEmpty = isTvChannel && isTvChannelRepositoryEmpty()

                // A disabled feature or empty TV repository falls out of the branch, leaving state
                // untouched.
                if (isRequestedNavigationEnable && !isTVRepoIsEmpty) {
                    SPlog.d(
                        "MainFrame_Core",
                        " MainFrameUseCase cold navigation enable for ${action.navigationItems}"
                    )
                    PinCodeLockedUtils.setDefaultLockedValues()
                    // Outside TV boxes, VOD also clears the TV show and movie sections
                    if (action.navigationItems == NavigationItems.VOD &&
                        !AppConfigProvider.config.isTvBox
                    ) {
                        masterBrain.onAction(
                            BrainAction.PreNavigateClearing(NavigationItems.TV_SHOW)
                        )
                        masterBrain.onAction(
                            BrainAction.PreNavigateClearing(NavigationItems.MOVIE_MAIN)
                        )
                    }
                    // For VOD off a TV box this makes three clearings in order: TV_SHOW,
                    // MOVIE_MAIN, then VOD.
                    masterBrain.onAction(
                        BrainAction.PreNavigateClearing(action.navigationItems)
                    )
                    mainFrame.setIsMenuNeedShowByDefault(action.isNavVisibleByDefault)
                    // The previous destination is the first argument (null on first navigation),
                    // the requested item the second, and its global feature item the third.
                    val newConfig = FeatureConfig(
                        mainFrame.getDomainState().featureConfig?.currentNavigationDestination,
                        action.navigationItems,
                        action.navigationItems.getFeatureGlobalItem()
                    )
                    setupPreNavigateState(newConfig)
                    return
                }
            }
        }

        is MainFrameAction.StartAction -> {
            val startDomain = mainFrame.getDomainState()
            // In ErrorState or LoginState no validation runs. Instead the menu is forced visible
            // while navigation stays hidden.
            if (startDomain !is AppState.ErrorState && startDomain !is AppState.LoginState) {
                validateConnectionAndSession()
            } else {
                mainFrame.setIsMenuNeedShowByDefault(true)
                mainFrame.setNavigationCanBeShow(false)
                refreshEvent(MainFrameDomainValue(mainFrame, MainFrameEvent.AppStateChangedEvent))
            }
        }

        is MainFrameAction.StartDefaultChannelAction -> {
            startTVChannel(AppConfigProvider.config.startChannelId, false)
        }

        is MainFrameAction.RetrieveInitialLogicAction -> {
            // Only sets the flag; nothing is started here.
            mainFrame.setNeedSimulateCleanStart(true)
        }

        is MainFrameAction.PreStartAction -> {
            // Engines are created once and kept across repeated PreStart actions, but initData on
            // maintenance and tvRepository runs on every call.
            if (maintenanceEngine == null) {
                maintenanceEngine = MaintenanceEngine(repository, maintenanceRepository)
            }
            if (connectionEngine == null) {
                // Each event from the connection engine is forwarded to refreshEvent, wrapped with
                // the current mainFrame.
                connectionEngine = ConnectionEngine(repository) { event ->
                    refreshEvent(MainFrameDomainValue(mainFrame, event))
                }
            }
            maintenanceEngine?.initData(
                defaultScope,
                maintenanceListener,
                AppConfigProvider.config.isTvBox
            )
            tvRepository.initData(defaultScope)
            refreshEvent(
                MainFrameDomainValue(
                    mainFrame,
                    MainFrameEvent.PrepareEvent(connectionEngine)
                )
            )
        }
        is CommonAction.ExternalAction -> {
            // The external action is passed on unchanged.
            processExternalAction(action)
        }
    }
}
