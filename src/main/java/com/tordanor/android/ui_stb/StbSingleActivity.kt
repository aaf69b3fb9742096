/*
 * Builds the TV-box host around one content container. After injection, it adds an error text
 * view, collects the main frame's state while started and swaps the content fragment to match. It
 * starts the main frame only on a fresh launch. Key presses and the router's calls both go through
 * the outside-event listener that the shown screen registers, which is the state the two paths
 * share.
 */
package com.tordanor.android.ui_stb

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import com.tordanor.android.apps.StbAppsFragment
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.main_frame.AppState
import com.tordanor.android.base_core.domain.main_frame.MainFrameAction
import com.tordanor.android.base_core.domain.main_frame.MainFrameEvent
import com.tordanor.android.base_ui.ErrorMessageUtils
import com.tordanor.android.base_ui.common.OutSideEventManager
import com.tordanor.android.base_ui.di.AppTordanor
import com.tordanor.android.base_ui.main_frame.MainFramePresenter
import com.tordanor.android.base_ui.stb.StbRouter
import com.tordanor.android.di.mainFrame.MainFrameSubComponentImpl
import com.tordanor.android.login_ui.presentation.stb.StbLoginFragment

import javax.inject.Inject

import kotlinx.coroutines.launch

/**
 * The TV-box host. It starts the main frame as the phone host does and follows its state: the login state shows the
 * login screen, the main state the installed-apps screen, the error state the error's message over the screen shown
 * (as the phone host shows it). It hands each key press to the screen's outside-event listener. It has no navigation
 * bar to show.
 */
class StbSingleActivity : FragmentActivity(), StbRouter {
    private var listener: OutSideEventManager? = null
    private lateinit var errorMessage: TextView

    @Inject
    lateinit var mainFramePresenter: MainFramePresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ((application as AppTordanor).subComponents.getMainFrameComponents() as MainFrameSubComponentImpl).inject(this)
        // The error text sits in android.R.id.content beside the fragments, full width and as high
        // as its text, hidden until a state carries a message.
        errorMessage = TextView(this).apply { visibility = View.GONE }
        addContentView(errorMessage, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        lifecycleScope.launch {
            // Collection stops when the activity drops below STARTED and resumes on return, so the
            // screen is only swapped while the activity is started.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                mainFramePresenter.linkAppState().collect {
                    // Only state-change events switch the screen; every other event is ignored
                    // here.
                    if (it.event == MainFrameEvent.AppStateChangedEvent) showState(it.model.getDomainState())
                }
            }
        }
        // Skipped on recreation, where the fragment manager restores the shown screen;
        // PreStartAction must go before StartAction.
        if (savedInstanceState == null) {
            mainFramePresenter.onAction(MainFrameAction.PreStartAction)
            mainFramePresenter.onAction(MainFrameAction.StartAction)
        }
    }

    private fun showState(state: AppState) {
        // A null message means no error: the text is cleared and hidden.
        val message = ErrorMessageUtils.getStateErrorMessage(this, state)
        errorMessage.text = message.orEmpty()
        errorMessage.visibility = if (message != null) View.VISIBLE else View.GONE
        // Keeps the text above a fragment added later to the same container.
        errorMessage.bringToFront()
        val screen: Class<out Fragment> = when (state) {
            is AppState.LoginState -> StbLoginFragment::class.java
            is AppState.MainState -> StbAppsFragment::class.java
            else -> return
        }
        // Compares classes so that a repeated login or main state does not recreate the screen
        // already shown.
        if (supportFragmentManager.findFragmentById(android.R.id.content)?.javaClass != screen) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, screen, null).commit()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The listener sees every key first, but the default handling still runs and gives the
        // return value.
        listener?.onKeyEvent(event, keyCode)
        return super.onKeyDown(keyCode, event)
    }

    override fun showNavigationBar() = Unit

    override fun getOutSideEventListener(): OutSideEventManager? = listener

    override fun setOutSideEventListener(outSideEventManager: OutSideEventManager?) {
        listener = outSideEventManager
    }

    /**
     * Null while no screen has registered a listener.
     */
    override fun getCurrentNavItem(): NavigationItems? = listener?.getCurrentNavItemFromFragment()
}
