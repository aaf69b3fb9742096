package com.tordanor.android.login_ui.presentation.mobile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.ViewModelProvider
import com.facebook.AccessToken
import com.facebook.AccessTokenTracker
import com.facebook.CallbackManager
import com.facebook.FacebookSdk
import com.tordanor.android.base_core.domain.AppConfigProvider
import com.tordanor.android.base_core.domain.login.LoginAction
import com.tordanor.android.base_ui.di.AppTordanor
import com.tordanor.android.base_ui.mobile.base_controls.MobileBaseFragment
import com.tordanor.android.di.login.LoginSubcomponentImpl
import com.tordanor.android.login_ui.presentation.mobile.compose.LoginScreen
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The login screen of the phone host. LoginScreen takes an AccessTokenTracker, which needs the Facebook SDK
 * initialised, and the SDK takes the app id and client token of the server's social data, which the login stores
 * as it begins. So on a device that has none stored yet, the fragment begins the login and shows LoginScreen once
 * they are stored (LoginScreen's own InitialAction then shows the state reached).
 */
class MobileLoginFragment : MobileBaseFragment() {
    private lateinit var viewModel: MobileLoginViewModel
    private val callbackManager: CallbackManager by lazy { CallbackManager.Factory.create() }

    override fun injectComponents() {
        ((requireActivity().application as AppTordanor).subComponents.getLoginComponent() as LoginSubcomponentImpl).inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this, viewModelFactory)[MobileLoginViewModel::class.java]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            setContent {
                var tracker by remember { mutableStateOf(facebookTracker()) }
                LaunchedEffect(Unit) {
                    if (tracker == null) {
                        viewModel.onAction(LoginAction.InitialAction(null, false))
                        tracker = viewModel.linkLoginState().map { facebookTracker() }.filterNotNull().first()
                    }
                }
                tracker?.let { LoginScreen(viewModel, callbackManager, it) }
            }
        }

    /** The system's back is the login's own back step. */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) { viewModel.backButtonClick() }
    }

    /** Null while the Facebook SDK is not initialised and no social data is stored to initialise it with. */
    private fun facebookTracker(): AccessTokenTracker? {
        val appId = AppConfigProvider.config.preferences?.getFacebookAppId().orEmpty()
        val clientToken = AppConfigProvider.config.preferences?.getFacebookClientToken().orEmpty()
        if (!FacebookSdk.isInitialized() && appId.isNotEmpty() && clientToken.isNotEmpty()) {
            FacebookSdk.setApplicationId(appId)
            FacebookSdk.setClientToken(clientToken)
            FacebookSdk.sdkInitialize(requireContext().applicationContext)
        }
        if (!FacebookSdk.isInitialized()) return null
        return object : AccessTokenTracker() {
            override fun onCurrentAccessTokenChanged(oldAccessToken: AccessToken?, currentAccessToken: AccessToken?) {}
        }
    }
}
