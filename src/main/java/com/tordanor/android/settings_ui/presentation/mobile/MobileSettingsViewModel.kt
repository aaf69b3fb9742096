package com.tordanor.android.settings_ui.presentation.mobile

import com.tordanor.android.BuildConfig
import com.tordanor.android.base_core.domain.Action
import com.tordanor.android.base_core.domain.RequestStatus
import com.tordanor.android.base_ui.ErrorMessageUtils
import com.tordanor.android.base_ui.mobile.base_controls.MobileBaseViewModel
import com.tordanor.android.settings_core.SettingsUseCase
import com.tordanor.android.settings_ui.R
import java.text.DateFormat
import java.util.Date
import javax.inject.Inject

/**
 * The settings screen's view model: actions go to SettingsUseCase, and its model fills the screen.
 */
class MobileSettingsViewModel @Inject constructor(private val settingsUseCase: SettingsUseCase) : MobileBaseViewModel() {

    override fun onAction(action: Action) = settingsUseCase.onAction(action)

    override fun setStubStrategy() {
    }

    override fun setDefaultStrategy() {
    }

    /** Shows each model on the screen until the caller's scope ends; a failed request's message shows as a toast. */
    internal suspend fun collectViewModelState(fragment: MobileSettingsFragment) {
        settingsUseCase.linkModel().collect { model ->
            fragment.isDebugMode = BuildConfig.DEBUG
            fragment.expirationTimeView?.text = model.expirationTime?.let { time ->
                val date = time.toLongOrNull()?.let { DateFormat.getDateTimeInstance().format(Date(it)) } ?: time
                fragment.getString(R.string.mobile_settings_expiration_time, date)
            }
            fragment.setAppVersionName()
            val error = model.error?.requestStatus as? RequestStatus.ERROR
            if (error != null) {
                fragment.showToast(ErrorMessageUtils.getDefaultErrorMessage(fragment.requireContext(), error.internalError, error.exception))
            }
        }
    }
}
