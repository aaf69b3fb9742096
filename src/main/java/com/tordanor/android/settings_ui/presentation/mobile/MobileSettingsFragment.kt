/*
 * Runs the mobile settings screen: it binds the settings views and shows or hides entries
 * according to the app config (guest mode, QR login, TOA, provider change). It turns taps on those
 * entries into actions sent to the view model. onViewCreated does the setup in a fixed order:
 * resolve painters and tint colours, bind views, attach click listeners, register the camera
 * permission launcher, then collect view-model state while the view is STARTED and send the
 * initial action. Sub-screens open by sending an UpdateModelAction that carries a target
 * SettingsModelState and the SETTINGS navigation item. The outside event manager registered with
 * the router lets logo changes elsewhere resize this screen's logo placeholder.
 */
package com.tordanor.android.settings_ui.presentation.mobile

import android.Manifest
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.tordanor.android.base_core.domain.AppConfigProvider
import com.tordanor.android.base_core.domain.NavigationItems
import com.tordanor.android.base_core.domain.main_frame.BrainAction
import com.tordanor.android.base_ui.common.OutSideEventManager
import com.tordanor.android.base_ui.di.AppTordanor
import com.tordanor.android.base_ui.mobile.base_controls.MobileBaseMvvmFragment
import com.tordanor.android.base_ui.utils.getColorFromAttr
import com.tordanor.android.base_ui.utils.DialogFactory
import com.tordanor.android.base_ui.views_fabric.ViewsFabric
import com.tordanor.android.settings_core.SettingsModel
import com.tordanor.android.settings_core.entity.SettingsAction
import com.tordanor.android.settings_ui.R
import com.tordanor.android.settings_ui.presentation.mobile.di.MobileSettingsFragmentSubComponent
import com.tordanor.android.settings_ui.presenter.di.SettingsSubComponent

import kotlinx.coroutines.launch

internal class MobileSettingsFragment : MobileBaseMvvmFragment<MobileSettingsViewModel>() {

    /**
     * The view model is scoped to this fragment and built through viewModelFactory, so the factory
     * must already be injected by the time this runs.
     */
    override fun provideViewModel(): MobileSettingsViewModel = ViewModelProvider(this, viewModelFactory)[MobileSettingsViewModel::class.java]
    override fun getFragmentNavigationItemIdentification(): NavigationItems = NavigationItems.SETTINGS
    override fun provideLayoutId(): Int = R.layout.mobile_settings_fragment

    /**
     * If getRouter() returns null the manager is still built but never registered, so outside logo
     * changes will not reach this fragment.
     */
    override fun provideOutSideEventManager() {
        outSideEventManager = object : OutSideEventManager {
            override fun getCurrentNavItemFromFragment(): NavigationItems = getFragmentNavigationItemIdentification()
            override fun onOutsideLogoChanged() {
                refreshLogoPlaceHolder()
            }
        }
        getRouter()?.setOutSideEventListener(outSideEventManager)
    }

    override fun injectComponents() {
        // Uses activity!!, so this must run while the fragment is attached. The application and
        // the component it returns are cast to the project's own types, and a wrong type fails
        // with ClassCastException.
        val component = (activity!!.application as AppTordanor).subComponents.getSettingsComponent() as SettingsSubComponent
        val subComponent = component.provideMobileComponent()
        (subComponent as MobileSettingsFragmentSubComponent).inject(this)
    }

    /**
     * These lateinit fields are assigned in onViewCreated or bindViews. Reading any of them before
     * that throws UninitializedPropertyAccessException.
     */
    private lateinit var settingsViewPainter: ViewsFabric.BaseCardPainter
    private lateinit var settingsButtonPainter: ViewsFabric.SettingsButtonPainter
    private lateinit var mobileSettingsProgress: ProgressBar
    private lateinit var mobileSettingsDefaultPlayerSwitch: Switch
    private lateinit var mobileSettingsAccountInfoButton: ConstraintLayout
    private lateinit var mobileSettingsDeviceInfoButton: ConstraintLayout
    private lateinit var mobileSettingsScanQRButton: ConstraintLayout
    private lateinit var mobileSettingsChangeProviderButton: ConstraintLayout
    private lateinit var mobileSettingsDevicesPlayerHeaderContentView: TextView
    private lateinit var mobileSettingsLogoutButton: Button
    private lateinit var mobileSettingsProfileCardView: ConstraintLayout
    private lateinit var mobileSettingsProfileHeader: TextView
    private lateinit var mobileSettingsProfileNameContentView: TextView
    private lateinit var mobileSettingsDeviceThemeButton: ConstraintLayout

    internal var isDebugMode: Boolean = false

    /**
     * Resolved from colour resources in onViewCreated and null until then.
     */
    private var mIconLightModeTintColor: Int? = null
    private var mIconDarkModeTintColor: Int? = null

    /**
     * These nullable views stay null until bindViews runs. Every use goes through ?., so a missing
     * view is skipped without an error.
     */
    private var mobileSettingsHeaderView: ConstraintLayout? = null
    private var toaHeaderBtn: View? = null
    private var mobileSettingsAppNameView: TextView? = null
    private var mobileSettingsAppVersionView: TextView? = null
    private var appLogoView: View? = null
    private var signBtn: FloatingActionButton? = null
    private var signGradient: View? = null
    /**
     * Internal rather than private, so other code in this module can reach the expiration header
     * after bindViews sets it.
     */
    internal var expirationTimeView: AppCompatTextView? = null
    private lateinit var mobileSettingsSwitchView: CardView
    private lateinit var mobileSettingsGlobalSettingsCardView: ConstraintLayout
    /**
     * Stays null until initPermissionReceiver runs. Until then the QR button's ?.launch call does
     * nothing.
     */
    private var cameraPermissionResultReceiver: ActivityResultLauncher<String>? = null

    /**
     * Order matters here: bindViews must run before initButtons because the listeners go onto the
     * bound views. The permission launcher is registered before the fragment reaches STARTED,
     * which the AndroidX result API requires.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        settingsViewPainter = viewFabric.baseCardPainter
        settingsButtonPainter = viewFabric.settingsButtonPainter
        mIconLightModeTintColor = ContextCompat.getColor(requireContext(), R.color.mobile_ic_color_light_mode)
        mIconDarkModeTintColor = ContextCompat.getColor(requireContext(), R.color.mobile_ic_color_dark_mode)

        bindViews(view)
        setAppVersionName()

        initButtons()
        initPermissionReceiver()
        setImageResources()

        // repeatOnLifecycle on the view lifecycle starts collecting each time the view reaches
        // STARTED and cancels when it falls below. This keeps the UI from being updated while the
        // screen is stopped.
        lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.collectViewModelState(this@MobileSettingsFragment)
            }
        }

        // Sent once for each view creation, after the collector has been launched.
        viewModel.onAction(SettingsAction.InitialAction)

    }

    private fun initPermissionReceiver() {
        // If permission is granted, the view model is asked to move to the QR scanner screen. If
        // it is denied, an in-app dialog explains that the permission is needed.
        cameraPermissionResultReceiver = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                viewModel.onAction(
                    SettingsAction.UpdateModelAction(
                        SettingsModel.SettingsModelState.QRScannerScreen,
                        getFragmentNavigationItemIdentification(), true
                    )
                )
            } else {
                // The dialog's confirm callback is empty, so confirming triggers no further action
                // from this fragment.
                DialogFactory.createInAppDialog(
                    requireContext(), layoutInflater, R.string.permission_need_message, R.string.permission_need_title, R.string.stb_custom_dialog_ok
                ) {

                }.show()
            }
        }
    }

    /**
     * Besides finding views, this applies config-driven visibility. Any view whose visibility is
     * not set here keeps whatever the layout gives it.
     */
    private fun bindViews(view: View) {
        mobileSettingsSwitchView = view.findViewById(R.id.mobile_settings_switch_view)
        mobileSettingsAccountInfoButton = view.findViewById(R.id.mobile_settings_account_information_card_view)
        mobileSettingsDeviceInfoButton = view.findViewById(R.id.mobile_settings_device_information_card_view)
        mobileSettingsScanQRButton = view.findViewById(R.id.mobile_settings_scan_qr_view)
        mobileSettingsChangeProviderButton = view.findViewById(R.id.mobile_settings_change_provider_card_view)
        mobileSettingsDevicesPlayerHeaderContentView = view.findViewById(R.id.mobile_settings_devices_player_header_content_view)
        expirationTimeView = view.findViewById(R.id.mobile_settings_expiration_time_header)
        mobileSettingsDeviceThemeButton = view.findViewById(R.id.mobile_settings_themes_card_view)
        mobileSettingsLogoutButton = view.findViewById(R.id.mobile_settings_logout_button)
        mobileSettingsDefaultPlayerSwitch = view.findViewById(R.id.mobile_settings_default_player_switch)
        appLogoView = view.findViewById(R.id.app_logo_settings_placeholder_view)
        // Called right after appLogoView is bound, because refreshLogoPlaceHolder does nothing
        // while that view is null.
        refreshLogoPlaceHolder()
        mobileSettingsProgress = view.findViewById(R.id.mobile_settings_progress)

        mobileSettingsGlobalSettingsCardView = view.findViewById(R.id.mobile_settings_global_settings_card_view)
        mobileSettingsProfileCardView = view.findViewById(R.id.mobile_settings_profile_card_view)
        mobileSettingsProfileHeader = view.findViewById(R.id.mobile_settings_profile_header)
        mobileSettingsProfileNameContentView = view.findViewById(R.id.mobile_settings_profile_name_content_view)



        signBtn = view.findViewById(R.id.mobile_sign_btn)
        signGradient = view.findViewById(R.id.mobile_sign_gradient)

        toaHeaderBtn = view.findViewById(R.id.mobile_settings_toa_card_view)
        // The TOA entry is visible only when the config's isToaEnable flag is set.
        toaHeaderBtn?.visibility = if (AppConfigProvider.getConfig().isToaEnable) View.VISIBLE else View.GONE

        val isGuest = AppConfigProvider.getConfig().isGuestMode
        // Guests get the reduced layout from setupGuestState. Signed-in users get a visible logout
        // button and keep the layout's defaults for everything else.
        if (isGuest) {
            setupGuestState()
        } else {
            mobileSettingsLogoutButton.visibility = View.VISIBLE
        }

        // Both conditions must hold. For example, a guest with QR login enabled still gets GONE,
        // and a signed-in user with QR login disabled also gets GONE.
        mobileSettingsScanQRButton.visibility = if (AppConfigProvider.getConfig().getIsLoginByQREnabled() && !AppConfigProvider.getConfig().isGuestMode) View.VISIBLE else View.GONE
    }

    /**
     * Called only when isGuestMode is true, so the re-read isGuest makes the sign button VISIBLE
     * here. Account info, profile, sign gradient and logout are hidden. Change provider shows only
     * when isNoraGo is set.
     */
    private fun setupGuestState() {
        val isGuest = AppConfigProvider.getConfig().isGuestMode
        mobileSettingsChangeProviderButton.visibility = if (AppConfigProvider.getConfig().isNoraGo) View.VISIBLE else View.GONE
        mobileSettingsAccountInfoButton.visibility = View.GONE
        // The sign button calls checkIfPipActive before sending SignRegAction.
        signBtn?.setOnClickListener {
            checkIfPipActive()
            viewModel.onAction(BrainAction.SignRegAction)
        }

        mobileSettingsProfileCardView.visibility = View.GONE
        signBtn?.visibility = if (isGuest) View.VISIBLE else View.GONE
        signGradient?.visibility = View.GONE
        mobileSettingsLogoutButton.visibility = View.GONE
    }

    /**
     * Sizes the logo placeholder to the router's logo location, treating index 0 as width and
     * index 1 as height, each reduced by a margin.
     */
    private fun refreshLogoPlaceHolder() {
        if (appLogoView != null) {
            val logoLoc = getRouter()?.getLogoLocation(true)
            // Example: if logoLoc is [200, 120] and the two dimens resolve to 30 px (margin_10dp)
            // and 33 px (margin_top_container_11dp), the result is width 170 and height 87. When
            // the router or context is null, the missing parts count as 0.
            val height = (logoLoc?.get(1) ?: 0) - (context?.resources?.getDimensionPixelSize(R.dimen.margin_top_container_11dp) ?: 0)
            val width = (logoLoc?.get(0) ?: 0) - (context?.resources?.getDimensionPixelSize(R.dimen.margin_10dp) ?: 0)
            val params = appLogoView?.layoutParams as? ConstraintLayout.LayoutParams
            // The size is written into the params only when they are ConstraintLayout params,
            // because the cast yields null for any other type.
            params?.apply {
                this.height = height
                this.width = width
            }
            appLogoView?.layoutParams = params
        }
    }

    /**
     * The account, device, theme, global settings and profile entries each send UpdateModelAction
     * with their target state, this fragment's navigation item and true. TOA passes
     * NavigationItems.SETTINGS directly, which is the same value
     * getFragmentNavigationItemIdentification returns.
     */
    private fun initButtons() {
        mobileSettingsAccountInfoButton.setOnClickListener {
            viewModel.onAction(SettingsAction.UpdateModelAction(SettingsModel.SettingsModelState.AccountInfoScreen, getFragmentNavigationItemIdentification(), true))
        }
        mobileSettingsDeviceInfoButton.setOnClickListener {
            viewModel.onAction(SettingsAction.UpdateModelAction(SettingsModel.SettingsModelState.DeviceInfoScreen, getFragmentNavigationItemIdentification(), true))
        }
        mobileSettingsScanQRButton.setOnClickListener {
            // Does not open the scanner directly. The system permission request runs first, and
            // the outcome arrives in the callback set up in initPermissionReceiver.
            cameraPermissionResultReceiver?.launch(Manifest.permission.CAMERA)
        }
        mobileSettingsDeviceThemeButton.setOnClickListener {
            viewModel.onAction(SettingsAction.UpdateModelAction(SettingsModel.SettingsModelState.ThemesScreen, getFragmentNavigationItemIdentification(), true))
        }
        toaHeaderBtn?.setOnClickListener {
            viewModel.onAction(SettingsAction.UpdateModelAction(SettingsModel.SettingsModelState.TOA, NavigationItems.SETTINGS, true))
        }
        // checkIfPipActive runs before ChangeProviderAction, the same order used for sign-in and
        // logout.
        mobileSettingsChangeProviderButton.setOnClickListener {
            checkIfPipActive()
            viewModel.onAction(BrainAction.ChangeProviderAction)
        }
        mobileSettingsLogoutButton.setOnClickListener {
            // Confirming runs checkIfPipActive, then logout, then closes the dialog. Cancelling
            // only closes the dialog.
            val alertDialog: AlertDialog = AlertDialog.Builder(requireContext())
                .setTitle(R.string.logout_title)
                .setMessage(R.string.mobile_logout_alert)
                .setPositiveButton(R.string.logout_btn) { di, _ ->
                    checkIfPipActive()
                    logout()
                    di.dismiss()
                }
                .setNegativeButton(R.string.delete_profile_dialog_negative_button) { di, _ ->
                    di.dismiss()
                }.create()

            // The styling is done in the show listener because the message, title and button views
            // do not exist until the dialog is shown. Before that, getButton returns null.
            alertDialog.setOnShowListener {
                val tvMessage: TextView? = alertDialog.findViewById(android.R.id.message)
                tvMessage?.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(com.tordanor.android.base_ui.R.dimen.body_16px_16sp))
                tvMessage?.setTextColor(context?.let { it1 -> getColorFromAttr(it1, R.attr.custom_theme_body_text_color) }!!)

                val tvTitle: TextView? = alertDialog.findViewById(com.tordanor.android.base_ui.R.id.alertTitle)
                tvTitle?.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(com.tordanor.android.base_ui.R.dimen.sub_header_18px_18sp))
                tvTitle?.setTextColor(context?.let { it1 -> getColorFromAttr(it1, R.attr.custom_theme_header_text_color) }!!)

                val btnOk: Button? = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                btnOk?.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(com.tordanor.android.base_ui.R.dimen.body_16px_16sp))
                btnOk?.setTextColor(context?.let { it1 -> getColorFromAttr(it1, R.attr.custom_theme_error_text_color) }!!)

                val btnCancel: Button? = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                btnCancel?.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(com.tordanor.android.base_ui.R.dimen.body_16px_16sp))
                btnCancel?.setTextColor(context?.let { it1 -> getColorFromAttr(it1, R.attr.custom_theme_header_text_color) }!!)

            }
            alertDialog.show()
            val window = alertDialog.window
            // The background colour is resolved from the dialog's own context, so it follows the
            // dialog's theme attributes.
            window?.setBackgroundDrawable(ColorDrawable(getColorFromAttr(alertDialog.context, R.attr.custom_theme_background_color)))
        }

        mobileSettingsGlobalSettingsCardView.setOnClickListener {
            viewModel.onAction(
                SettingsAction.UpdateModelAction(
                    SettingsModel.SettingsModelState.GlobalScreen(SettingsModel.InternalGlobalStates.Main), getFragmentNavigationItemIdentification(), true
                )
            )
        }
        mobileSettingsProfileCardView.setOnClickListener {
            viewModel.onAction(
                SettingsAction.UpdateModelAction(
                    SettingsModel.SettingsModelState.ProfileScreen(SettingsModel.InternalProfileStates.MainProfile), getFragmentNavigationItemIdentification(), true
                )
            )
        }
    }

    /**
     * Disables the theme and logout controls and shows the progress bar before sending
     * LogOutAction, which blocks repeated taps while logout is pending. Nothing in this class
     * enables them again.
     */
    private fun logout() {
        mobileSettingsDeviceThemeButton.isEnabled = false
        mobileSettingsDeviceThemeButton.isClickable = false
        mobileSettingsLogoutButton.isEnabled = false
        mobileSettingsLogoutButton.isClickable = false
        mobileSettingsProgress.visibility = View.VISIBLE
        viewModel.onAction(SettingsAction.LogOutAction)
    }

    private fun setImageResources() {
        appLogoView?.post {
        }
    }

    internal fun showToast(text: String) {
        Toast.makeText(view?.context, text, Toast.LENGTH_SHORT).show()
    }

    internal fun setAppVersionName() {
    }

}
