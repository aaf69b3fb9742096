/*
 * Checks StbLoginViewModel's field validation against a login graph over a server started on port
 * 0, which the system maps to any free port. The test calls loginProcess and onAction on the view
 * model and observes the resulting domain states through graph.expect. It walks from the provider
 * state to user name and password, and then to the link code. Each state switch is awaited before
 * the next loginProcess, so each check runs against the state that needs that field.
 */
package com.tordanor.android.login_ui

import com.tordanor.android.base_core.domain.InternalErrorResult
import com.tordanor.android.base_core.domain.login.LoginAction
import com.tordanor.android.base_core.domain.login.LoginDomainState
import com.tordanor.android.base_core.domain.login.LoginDomainState.CredentialLink
import com.tordanor.android.base_core.domain.login.LoginDomainState.CredentialUsPsw
import com.tordanor.android.base_core.domain.login.LoginStateErrorBlock
import com.tordanor.android.login_core.LoginGraph
import com.tordanor.android.login_ui.presentation.stb.StbLoginViewModel
import com.tordanor.android.login_ui.presenter.LoginPresenterImpl
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.MiddlewareServer

/** The STB login's field checks: each blank field the state needs puts its message on that state instead of a login. */
@RunWith(RobolectricTestRunner::class)
class StbLoginViewModelTest {
    private val graph = LoginGraph(MiddlewareServer.start(0, null))
    /**
     * The view model wraps a presenter over the graph's login use case, so its calls take the same
     * path the app's screen uses.
     */
    private val viewModel = StbLoginViewModel(LoginPresenterImpl(graph.login))

    @After fun tearDown() = graph.stop()

    /**
     * Waits for a state of type S whose error block carries the message of string resource id;
     * reified is needed to pass S on to graph.expect.
     */
    private inline fun <reified S : LoginDomainState> expectMessage(id: Int, crossinline block: (S) -> LoginStateErrorBlock?) =
        graph.expect<S> { block(it)?.errorMessage == graph.context.getString(id) }

    @Test
    fun blankFieldsAreCheckedForTheStateThatNeedsThem() {
        // A non-blank unknown ID passes the field check and ends in the internal WRONG_PID error
        // rather than a field message.
        viewModel.loginProcess(graph.context, pid = "999999", isGuestMode = false)
        graph.expect<LoginDomainState.PROVIDER> { it.loginStateErrorBlock?.internalError == InternalErrorResult.WRONG_PID }
        // Blank here means whitespace only, so the pid message is expected instead of WRONG_PID.
        viewModel.loginProcess(graph.context, pid = " ", isGuestMode = false)
        expectMessage<LoginDomainState.PROVIDER>(R.string.login_not_valid_pid_message) { it.loginStateErrorBlock }

        // The credentials state is awaited first, so the following blank checks are made against
        // CredentialUsPsw.
        viewModel.onAction(LoginAction.SelectUswPasStateAction())
        graph.expect<CredentialUsPsw>()
        // Each field is checked alone: an empty user name with a valid password, then the reverse.
        viewModel.loginProcess(graph.context, userName = "", password = "anna-pass", isGuestMode = false)
        expectMessage<CredentialUsPsw>(R.string.login_not_valid_username_message) { it.loginStateErrorBlock }
        viewModel.loginProcess(graph.context, userName = "anna", password = "", isGuestMode = false)
        expectMessage<CredentialUsPsw>(R.string.login_not_valid_password_message) { it.loginStateErrorBlock }

        // Switches to the link-code state, which validates only the link code.
        viewModel.onAction(LoginAction.SelectLinkCodeStateAction)
        graph.expect<CredentialLink>()
        viewModel.loginProcess(graph.context, linkCode = "", isGuestMode = false)
        expectMessage<CredentialLink>(R.string.login_not_valid_linkcode_message) { it.loginStateErrorBlock }
    }
}
