/*
 * Wires SettingsUseCase as the app does, over a LoginGraph whose MasterBrain resolves SETTINGS to
 * this use case. Before each test it signs in as anna and picks the first profile. A collector
 * records every SettingsModel the use case emits. Tests send SettingsActions, then poll the latest
 * recorded model or the app state, and check the server's session map and the stored preferences.
 * setUp must run in its written order: graph, use case, collector, then login.
 */
package com.tordanor.android.settings_core

import com.tordanor.android.AppSystemProvider
import com.tordanor.android.BuildConfig
import com.tordanor.android.base_core.domain.BaseUseCase
import com.tordanor.android.base_core.domain.InternalErrorResult
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.RequestStatus
import com.tordanor.android.base_core.domain.login.LoginAction
import com.tordanor.android.base_core.domain.login.LoginDomainState
import com.tordanor.android.base_core.domain.main_frame.AppState
import com.tordanor.android.data_net.base.ApiClient
import com.tordanor.android.login_core.LoginGraph
import com.tordanor.android.repository.SettingsRepositoryImpl
import com.tordanor.android.settings_core.entity.SettingsAction
import java.util.concurrent.CopyOnWriteArrayList
import javax.inject.Provider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.MiddlewareServer

/**
 * SettingsUseCase as the app joins it (SettingsModule's repository over the API client, MasterBrain with the main
 * frame and login), against the server replacement, signed in as anna.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsUseCaseTest {
    /**
     * lateinit because the graph's SETTINGS provider refers to settings, which is built from the
     * graph afterwards; the provider reads it only when invoked.
     */
    private lateinit var graph: LoginGraph
    private lateinit var settings: SettingsUseCase
    /**
     * Unconfined runs the collection on the emitting thread without dispatching. SupervisorJob
     * keeps a failed child from cancelling the scope.
     */
    private val collector = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
    /**
     * A copy-on-write list lets await's failure message iterate it while the collector appends.
     */
    private val models = CopyOnWriteArrayList<SettingsModel>()

    @Before
    fun setUp() {
        graph = LoginGraph(MiddlewareServer.start(0, null), mapOf(NavigationItems.SETTINGS to Provider<BaseUseCase> { settings }))
        settings = SettingsUseCase(SettingsRepositoryImpl(graph.prefs, ApiClient(graph.prefs)), AppSystemProvider(graph.context), graph.masterBrain)
        // Collection starts before login, so models emitted during sign-in are recorded too.
        collector.launch { settings.linkModel().collect { models += it } }
        graph.login.onAction(LoginAction.OnLoginAction(null, "anna", "anna-pass", null, validationErrorMessage = null, isGuestMode = false))
        // Waits for ChooseProfile and picks its first profile.
        graph.login.onAction(LoginAction.OnChooseProfileAction(graph.expect<LoginDomainState.ChooseProfile>().profiles[0]))
        graph.expectApp { it is AppState.MainState }
    }

    @After
    fun tearDown() {
        collector.cancel()
        graph.stop()
    }

    private fun expectModel(test: (SettingsModel) -> Boolean): SettingsModel =
        graph.await({ "settings models are $models" }) { models.lastOrNull()?.takeIf(test) }

    @Test
    fun initialActionGivesTheExpirationTimeOfTheLoginAndTheVersion() {
        settings.onAction(SettingsAction.InitialAction)
        val model = expectModel { it.appVersion.isNotEmpty() }
        // The expiration time is stored as text in epoch milliseconds and is parsed below to check
        // it is in the future.
        val expiration = graph.prefs.getStoredLoginData().expirationTime
        assertEquals(expiration, model.expirationTime)
        assertTrue(expiration!!.toLong() > System.currentTimeMillis())
        assertEquals(BuildConfig.VERSION_NAME, model.appVersion)
    }

    @Test
    fun updateModelActionOpensTheSettingsScreenThroughTheBrain() {
        val profile = SettingsModel.SettingsModelState.ProfileScreen(SettingsModel.InternalProfileStates.MainProfile)
        settings.onAction(SettingsAction.UpdateModelAction(profile, NavigationItems.SETTINGS, true))
        // Waits until the navigation destination becomes SETTINGS_PROFILE; the flag and SETTINGS
        // passed above become the config's previous destination.
        val state = graph.expectApp { it.featureConfig?.currentNavigationDestination == NavigationItems.SETTINGS_PROFILE }
        assertTrue(state is AppState.MainState)
        assertEquals(NavigationItems.SETTINGS, state.featureConfig?.previous)
        // Takes whatever model is latest once the navigation is seen, and checks it carries the
        // profile state sent.
        assertEquals(profile, expectModel { true }.state)
    }

    @Test
    fun logoutEndsTheServerSessionClearsTheSectionsAndOpensLogin() {
        val session = graph.prefs.getSessionId()
        assertEquals("acc1", graph.server.sessionAccount(session))
        settings.onAction(SettingsAction.InitialAction)
        // Waits for a loaded model so logout starts from a populated one; after logout, the last
        // model must equal the default SettingsModel().
        expectModel { it.expirationTime != null }

        settings.onAction(SettingsAction.LogOutAction)
        graph.expectApp { it is AppState.LoginState }
        assertNull(graph.server.sessionAccount(session))
        assertNull(graph.prefs.getSessionId())
        assertEquals(SettingsModel(), expectModel { true })
    }

    @Test
    fun aLogoutTheServerRefusesTellsWhyAndStillOpensLogin() {
        // A session id the server never created, so the logout request is refused.
        graph.prefs.saveSessionId("ended-elsewhere")
        settings.onAction(SettingsAction.LogOutAction)
        graph.expectApp { it is AppState.LoginState }
        // Scans every recorded model for the first carrying an error; firstNotNullOf throws if
        // none has one.
        val error = models.firstNotNullOf { it.error }.requestStatus as RequestStatus.ERROR
        assertEquals(InternalErrorResult.SESSION_IS_NOT_EXIST_OR_EXPIRED, error.internalError)
        assertNull(graph.prefs.getSessionId())
    }
}
