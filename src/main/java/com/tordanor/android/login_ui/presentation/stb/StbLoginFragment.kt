/*
 * Builds the TV box login screen from one layout whose title, QR image, two text fields, button
 * row and error line are reused for every login state. After the view is created, the login state
 * is collected while the view is started, and each state received redraws the whole screen through
 * show. The view model is then asked for its initial action. Back presses are sent to the view
 * model instead of popping the screen.
 */
package com.tordanor.android.login_ui.presentation.stb

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.addCallback
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.login.LoginAction
import com.tordanor.android.base_core.domain.login.LoginDomainState
import com.tordanor.android.base_core.domain.login.LoginStateErrorBlock
import com.tordanor.android.base_ui.ErrorMessageUtils
import com.tordanor.android.base_ui.common.OutSideEventManager
import com.tordanor.android.base_ui.di.AppTordanor
import com.tordanor.android.base_ui.stb.base_controls.StbBaseMvvmFragment
import com.tordanor.android.di.login.LoginSubcomponentImpl
import com.tordanor.android.login_ui.R

import kotlinx.coroutines.launch

/**
 * The TV box's login screen. Each login state shows its text, the fields it needs and its buttons, which send what
 * the state takes: the provider ID, user name and password and link code through StbLoginViewModel.loginProcess
 * (with its checks), every other step through onAction. A QR code is shown with its key and waited on once.
 */
class StbLoginFragment : StbBaseMvvmFragment<StbLoginViewModel>() {
    /**
     * These views are set in onViewCreated before collection starts, so show always finds them
     * bound.
     */
    private lateinit var title: TextView
    private lateinit var qr: ImageView
    /**
     * Holds whichever single value the state asks for: PID, user name, link code, security code or
     * profile name. The second field is used only for the password.
     */
    private lateinit var firstField: EditText
    private lateinit var secondField: EditText
    /**
     * Emptied and refilled with new Button views on every call to show.
     */
    private lateinit var buttons: LinearLayout
    private lateinit var error: TextView
    /**
     * The class of the last state drawn. It is null before the first state, so the first state
     * shown always clears both fields.
     */
    private var shownState: Class<*>? = null
    /**
     * The QR key for which StartQRCodeAwaitingAction was last sent. It lives in the fragment, so a
     * new fragment instance starts again at null.
     */
    private var awaitedQrKey: String? = null

    override fun getFragmentNavigationItemIdentification(): NavigationItems = NavigationItems.LOGIN

    /**
     * Scoped to this fragment through the injected viewModelFactory.
     */
    override fun provideViewModel(): StbLoginViewModel = ViewModelProvider(this, viewModelFactory)[StbLoginViewModel::class.java]

    override fun provideLayoutId(): Int = R.layout.stb_login_fragment

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        ((requireActivity().application as AppTordanor).subComponents.getLoginComponent() as LoginSubcomponentImpl).inject(this)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * The manager only reports LOGIN as the current item and ignores key events. If router is
     * null, nothing is registered.
     */
    override fun provideOutSideEventManager() {
        outSideEventManager = object : OutSideEventManager {
            override fun getCurrentNavItemFromFragment(): NavigationItems = fragmentNavigationItemIdentification

            override fun onKeyEvent(event: KeyEvent, keyCode: Int) {}
        }
        router?.setOutSideEventListener(outSideEventManager)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        title = view.findViewById(R.id.stb_login_title)
        qr = view.findViewById(R.id.stb_login_qr)
        firstField = view.findViewById(R.id.stb_login_first_field)
        secondField = view.findViewById(R.id.stb_login_second_field)
        buttons = view.findViewById(R.id.stb_login_buttons)
        error = view.findViewById(R.id.stb_login_error)
        // Tied to viewLifecycleOwner, so the callback is removed when the view is destroyed. While
        // it is registered, every back press becomes LoginAction.BackAction.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) { viewModel.onAction(LoginAction.BackAction) }
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops when the view drops below STARTED and starts anew, collecting the
            // flow again, each time it returns to STARTED.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.linkLoginState().collect { show(it) }
            }
        }
        // Runs on every view creation, so each new view of this fragment asks for the initial
        // action again.
        viewModel.doInitialAction()
    }

    /**
     * Resets every view first, then lets the branch for the state turn on only what that state
     * needs, so nothing from the previous state stays visible.
     */
    private fun show(state: LoginDomainState) {
        // The fields keep what was typed while the state stays the same (a check's message, an error).
        if (state.javaClass != shownState) {
            // For example, going from CredentialUsPsw to CredentialLink clears both fields, so a
            // typed password does not stay in the now hidden second field.
            firstField.text.clear()
            secondField.text.clear()
        }
        shownState = state.javaClass
        title.text = ""
        qr.visibility = View.GONE
        firstField.visibility = View.GONE
        secondField.visibility = View.GONE
        buttons.removeAllViews()
        // Captured here for the click lambdas, which run later.
        val context = requireContext()
        // The branch yields the state's error block, which is shown at the end. TOA, the two
        // profile states and any other state give null, which empties the error line.
        val errorBlock: LoginStateErrorBlock? = when (state) {
            is LoginDomainState.PROVIDER -> {
                title.setText(R.string.login_provider_description)
                field(R.string.login_provider_hint_pid)
                // The stored PID is filled in only when the field is empty, so a value kept across
                // a same-state redraw is not overwritten.
                if (firstField.text.isEmpty()) firstField.setText(viewModel.getPID().orEmpty())
                // All three loginProcess calls pass isGuestMode false and send the text as typed.
                button(R.string.login_next_submit) { viewModel.loginProcess(context, pid = firstField.text.toString(), isGuestMode = false) }
                state.loginStateErrorBlock
            }
            is LoginDomainState.CredentialsTypeSelection -> {
                val key = state.qrData?.qrIdentifier
                // Without a QR key, the three ways to sign in are offered. Once the state carries
                // a key, the code is shown in place of the choices.
                if (key == null) {
                    title.setText(R.string.sign_in)
                    button(R.string.mob_login_select_credential_username) { viewModel.onAction(LoginAction.SelectUswPasStateAction()) }
                    button(R.string.mob_login_select_credential_link_code) { viewModel.onAction(LoginAction.SelectLinkCodeStateAction) }
                    button(R.string.stb_login_select_credential_qr_code) { viewModel.onAction(LoginAction.GenerateQRCodeStateAction) }
                } else showQrCode(key)
                state.loginStateErrorBlock
            }
            is LoginDomainState.LoginByQR -> {
                // Without a key, this state shows only its error line, if it has one, with an
                // empty title and no buttons.
                state.qrData?.qrIdentifier?.let { showQrCode(it) }
                state.loginStateErrorBlock
            }
            is LoginDomainState.CredentialUsPsw -> {
                title.setText(R.string.sign_in)
                field(R.string.mobile_login_hint_username)
                // Only this state shows the second field. The click sends both texts untrimmed.
                secondField.visibility = View.VISIBLE
                button(R.string.submit_btn) {
                    viewModel.loginProcess(context, userName = firstField.text.toString(), password = secondField.text.toString(), isGuestMode = false)
                }
                state.loginStateErrorBlock
            }
            is LoginDomainState.CredentialLink -> {
                title.setText(R.string.login_link_code_description)
                field(R.string.login_link_code_hint)
                button(R.string.login_next_submit) { viewModel.loginProcess(context, linkCode = firstField.text.toString(), isGuestMode = false) }
                state.loginStateErrorBlock
            }
            is LoginDomainState.SecurityCode -> {
                title.setText(R.string.login_security_code_description)
                field(R.string.login_security_code_hint)
                // The security code is sent as typed, while the profile name below is trimmed.
                button(R.string.submit_btn) { viewModel.onAction(LoginAction.SendSecurityCodeAction(firstField.text.toString())) }
                state.loginStateErrorBlock
            }
            is LoginDomainState.TOA -> {
                // The title falls back to login_toa_title when there is no announcement or its
                // title is null. The announcement text becomes a second line only when it is
                // present.
                title.text = listOfNotNull(state.toaAnnouncement?.title ?: getString(R.string.login_toa_title), state.toaAnnouncement?.text).joinToString("\n")
                button(R.string.login_toa_accept) { viewModel.onAction(LoginAction.AcceptToaAction) }
                null
            }
            is LoginDomainState.ChooseProfile -> {
                title.setText(R.string.login_choose_profile_title)
                // One button per profile in list order, labelled with its name. An empty list
                // leaves only the title.
                state.profiles.forEach { profile -> button(profile.name) { viewModel.onAction(LoginAction.OnChooseProfileAction(profile)) } }
                null
            }
            is LoginDomainState.CreateProfile -> {
                title.setText(R.string.login_create_profile_title)
                field(R.string.login_create_profile_hint)
                button(R.string.submit_btn) { viewModel.onAction(LoginAction.OnCreateProfileAction(firstField.text.toString().trim())) }
                null
            }
            else -> null
        }
        // The block's own message wins, otherwise a default message is built from its internal
        // error. With no block, the line is empty.
        error.text = errorBlock?.let { it.errorMessage ?: ErrorMessageUtils.getDefaultErrorMessage(context, it.internalError, null) }.orEmpty()
    }

    /** The QR code of the key, which a phone scans, and the key as text; the login waits once for each key. */
    private fun showQrCode(key: String) {
        title.text = getString(R.string.stb_login_qr_description, key)
        // A 256 by 256 module matrix of the key. The pixel loop below reads its actual width and
        // height.
        val matrix = QRCodeWriter().encode(key, BarcodeFormat.QR_CODE, 256, 256)
        // Pixels are filled row by row: index i is x = i % width and y = i / width. With width
        // 256, index 300 is x 44, y 1.
        val pixels = IntArray(matrix.width * matrix.height) { if (matrix[it % matrix.width, it / matrix.width]) Color.BLACK else Color.WHITE }
        qr.setImageBitmap(Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888))
        qr.visibility = View.VISIBLE
        // A refreshed state brings a new key, which differs from awaitedQrKey, so the check below
        // starts a fresh await for it.
        button(R.string.stb_login_verify_account_request_new_code) { viewModel.onAction(LoginAction.RefreshQRCodeAction) }
        button(R.string.back) {
            // The cancellation is sent before the state change, so the running await is ended
            // before the choices come back.
            viewModel.onAction(LoginAction.CancelQRCodeAwaitingAction)
            viewModel.onAction(LoginAction.SelectCredentialsTypeStateAction)
        }
        // show runs on every redraw, so this check keeps a redraw with the same key, such as an
        // error update, from starting a second await.
        if (key != awaitedQrKey) {
            awaitedQrKey = key
            viewModel.onAction(LoginAction.StartQRCodeAwaitingAction)
        }
    }

    /**
     * Only the first field ever gets a hint here.
     */
    private fun field(hint: Int) {
        firstField.setHint(hint)
        firstField.visibility = View.VISIBLE
    }

    /**
     * getString needs the fragment to be attached, which holds while show runs from the view's
     * collection.
     */
    private fun button(text: Int, click: () -> Unit) = button(getString(text), click)

    private fun button(text: String, click: () -> Unit) {
        // A new Button is created for every state drawn, since the container was emptied in show.
        buttons.addView(Button(requireContext()).apply {
            this.text = text
            setOnClickListener { click() }
        })
    }
}
