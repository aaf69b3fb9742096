/*
 * Runs catch-up through the presenter in TvGraph against the stub server: each test sends
 * CatchupActions, waits for the CatchupEvent or main-frame state they cause, then checks the
 * presenter's model or the TV repository. Actions are handled concurrently, so every check after
 * an action goes through graph.expect or graph.await, which poll rather than read at once. PIN
 * unlock state is global and is reset after each test.
 */
package com.tordanor.android.catchup_core

import com.tordanor.android.base_core.PinCodeLockedUtils
import com.tordanor.android.base_core.domain.CommonEvent
import com.tordanor.android.base_core.domain.InternalErrorResult
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.RequestStatus
import com.tordanor.android.base_core.domain.main_frame.AppState
import com.tordanor.android.base_core.domain.main_frame.BrainAction
import com.tordanor.android.base_core.domain.media.MediaStatisticsType
import com.tordanor.android.base_core.domain.tv_core.ChannelItem
import com.tordanor.android.catchup_core.entity.CatchupAction
import com.tordanor.android.catchup_core.entity.CatchupEvent
import com.tordanor.android.catchup_core.entity.CatchupModel
import com.tordanor.android.tv_core.TvGraph
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Catch-up through CatchupPresenterUI as the screens and the picture-in-picture player use it, against the server
 * replacement (TvGraph).
 */
@RunWith(RobolectricTestRunner::class)
class CatchupUseCaseTest {
    /**
     * A var because the error test stops this graph and builds one signed in as acc2.
     */
    private var graph = TvGraph()

    @After
    fun tearDown() {
        PinCodeLockedUtils.setDefaultLockedValues()
        graph.stop()
    }

    private fun start(): CatchupEvent.StartEvent {
        graph.catchupPresenter.onAction(CatchupAction.InitialAction)
        // The event type is inferred from the return type, so this waits for the first StartEvent.
        return graph.expect(graph.catchupEvents)
    }

    /** Opens the player on the model's selection; actions run concurrently, so this waits for it. */
    private fun openPlayer() {
        val model = graph.catchupPresenter.model
        // Keeps the current channel, programme and date and changes only the global state to
        // PLAYER.
        graph.catchupPresenter.onAction(
            CatchupAction.UpdateModelAction(CatchupModel.GlobalCatchupModelState.PLAYER, model.selectedCatchupItem, model.selectedProgramme, model.selectedDate, false, false)
        )
        graph.await({ "state is ${model.globalState}" }) { model.globalState as? CatchupModel.GlobalCatchupModelState.PLAYER }
    }

    @Test
    fun startGivesTheChannelsTheDaysNewestFirstAndTheNewestDaysProgrammes() {
        val start = start()
        assertEquals(listOf(1, 2, 3, 4), start.catchups.map { it.catchupChannel.id })
        assertTrue(start.dateList.size >= 2)
        // Dates come newest first, so first() is the newest day.
        assertEquals(start.dateList.sortedDescending(), start.dateList)
        val item = graph.tvRepository.getCatchupByChannelId(1)!!
        assertSame(item, graph.catchupPresenter.model.selectedCatchupItem)
        // The start event's programmes are the selected channel's entry for the newest day, and
        // its first programme is the one selected.
        assertEquals(item.programmesMap!![start.dateList.first()], start.programList)
        assertEquals(start.programList.first(), graph.catchupPresenter.model.selectedProgramme)
    }

    @Test
    fun pickingADayThenAProgrammeSelectsThem() {
        // last() is the oldest day.
        val day = start().dateList.last()
        graph.catchupPresenter.onAction(CatchupAction.SelectCatchupDateAction(day))
        val programmes = graph.expect<CatchupEvent.RefreshProgramsEvent>(graph.catchupEvents).programs
        assertEquals(listOf("Morning News", "City Today", "Evening News"), programmes.map { it.name })
        assertEquals(day, graph.catchupPresenter.model.selectedDate)

        graph.catchupPresenter.onAction(CatchupAction.SelectProgramAction(programmes[1]))
        // Filtered on the new selection, so an earlier selection event is not taken; the day's
        // first programme was the one selected before.
        val selected = graph.expect<CatchupEvent.RefreshSelectedProgramEvent>(graph.catchupEvents) { it.selectedProgram == programmes[1] }
        assertEquals(programmes[0], selected.prevSelectedProgram)
        assertEquals(programmes[1], graph.catchupPresenter.model.selectedProgramme)
    }

    @Test
    fun playingAProgrammeGivesAVideoEventWithTheServersUrl() {
        val start = start()
        // With the player open, selecting a programme plays it and gives a VideoEvent.
        openPlayer()
        val programme = start.programList.last()
        graph.catchupPresenter.onAction(CatchupAction.SelectProgramAction(programme))
        val item = graph.expect<CommonEvent.VideoEvent>(graph.catchupEvents).playerItem
        assertEquals(MediaStatisticsType.CATCHUP, item.mediaStatisticsType)
        assertEquals(programme.name, item.videoName)
        // The playback URL begins with the server's media URL plus the programme id as a query.
        assertTrue(item.getMediaUrl()!!.getPlaybackUrl()!!.startsWith(graph.server.mediaUrl("sample.mkv") + "?programmeId=${programme.id}"))
    }

    @Test
    fun aLockedOrBlockedChannelRequestsNoProgrammesUntilThePinOpensIt() {
        val catchups = start().catchups
        // catchups[2] is channel 3; an empty date list and a null programmesMap show no programmes
        // were fetched.
        graph.catchupPresenter.onAction(CatchupAction.SelectCatchupAction(catchups[2], null, null))
        val locked = graph.expect<CatchupEvent.RefreshSelectedCatchupEvent>(graph.catchupEvents)
        assertEquals(emptyList<Long>(), locked.dateList)
        assertNull(graph.tvRepository.getCatchupByChannelId(3)!!.programmesMap)

        // Once channel 3 is unlocked, the same selection brings programmes.
        PinCodeLockedUtils.setChannelUnlocked(3)
        graph.catchupPresenter.onAction(CatchupAction.SelectCatchupAction(catchups[2], null, null))
        graph.expect<CatchupEvent.RefreshSelectedCatchupEvent>(graph.catchupEvents) { it.programmes.isNotEmpty() }

        graph.catchupPresenter.onAction(CatchupAction.SelectCatchupAction(catchups[3], null, null))
        // Channel 4 stays without dates; !== locked keeps the earlier channel 3 event from
        // matching.
        graph.expect<CatchupEvent.RefreshSelectedCatchupEvent>(graph.catchupEvents) { it.dateList.isEmpty() && it !== locked }
        assertNull(graph.tvRepository.getCatchupByChannelId(4)!!.programmesMap)
    }

    @Test
    fun aServerErrorReachesTheMainFramesErrorState() {
        graph.stop()
        // acc2's requests fail with PACKAGE_NOT_ALLOWED, which the main frame turns into
        // ErrorState.
        graph = TvGraph("acc2")
        graph.catchupPresenter.onAction(CatchupAction.InitialAction)
        val state = graph.await({ "app state is ${graph.mainFrame.getMainFrameModel().getDomainState()}" }) {
            graph.mainFrame.getMainFrameModel().getDomainState() as? AppState.ErrorState
        }
        assertEquals(InternalErrorResult.PACKAGE_NOT_ALLOWED, (state.dataResult.requestStatus as RequestStatus.ERROR).internalError)
    }

    @Test
    fun backGoesToTheListOrHomeAndLogoutClearsTheModels() {
        start()
        openPlayer()
        val model = graph.catchupPresenter.model
        graph.catchupPresenter.onAction(CatchupAction.OnBack)
        val list = graph.await({ "app state is ${graph.mainFrame.getMainFrameModel().getDomainState()}" }) {
            graph.mainFrame.getMainFrameModel().getDomainState().featureConfig
        }
        // Back from the player stays in catch-up: the list becomes current with the player as
        // previous.
        assertEquals(NavigationItems.CATCH_UP_PLAYER, list.previous)
        assertEquals(NavigationItems.CATCH_UP, list.currentNavigationDestination)
        assertTrue(model.globalState is CatchupModel.GlobalCatchupModelState.LIST)

        // With HOME as the previous item, back leaves catch-up for home.
        model.previousNavItem = NavigationItems.HOME
        graph.catchupPresenter.onAction(CatchupAction.OnBack)
        graph.await({ "app state is ${graph.mainFrame.getMainFrameModel().getDomainState()}" }) {
            graph.mainFrame.getMainFrameModel().getDomainState().featureConfig?.takeIf { it.currentNavigationDestination == NavigationItems.HOME }
        }

        // A selected channel, to show that logout clears the TV model too.
        graph.tv.model.selectedChannelItem = ChannelItem(1)
        // Changing provider logs out: catch-up and TV selections are cleared and the main frame
        // goes to LoginState.
        runBlocking { graph.masterBrain.onAction(BrainAction.ChangeProviderAction) }
        assertNull(model.selectedCatchupItem)
        assertNull(model.selectedProgramme)
        assertNull(graph.tv.model.selectedChannelItem)
        assertTrue(graph.mainFrame.getMainFrameModel().getDomainState() is AppState.LoginState)
    }
}
