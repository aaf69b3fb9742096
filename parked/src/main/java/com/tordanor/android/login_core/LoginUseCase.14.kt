package com.tordanor.android.login_core

import com.tordanor.android.base_core.domain.AppConfigProvider
import com.tordanor.android.base_core.domain.BaseUseCase
import com.tordanor.android.base_core.domain.DataResult
import com.tordanor.android.base_core.domain.InternalErrorResult
import com.tordanor.android.base_core.domain.RequestStatus
import com.tordanor.android.base_core.domain.login.ForgotPasswordState
import com.tordanor.android.base_core.domain.login.LoginDomainState
import com.tordanor.android.base_core.domain.login.LoginStateErrorBlock
import com.tordanor.android.base_core.domain.login.entity.RegisterData
import dagger.Reusable

@Reusable
class LoginUseCase : BaseUseCase {

    private lateinit var repository: LoginRepository

    suspend fun confirmResetPasswordVerifyCode(
        registerData: RegisterData?,
        resetCode: String?,
        email: String?,
        retrieveCodeTime: Long?,
        spamBlockTimeStart: Long
    ) {
        // A null registerData sends an empty id instead of failing here.
        val result: DataResult<String> = repository.confirmResetPasswordCode(AppConfigProvider.config.platform, registerData?.id ?: "", resetCode)
        when (val requestStatus = result.requestStatus) {
            is RequestStatus.SUCCESS -> {
                // On success the accepted resetCode moves into ChangePassword with the other
                // fields, to go with the new password.
                val loginDomainState = LoginDomainState.ForgotPassword(
                    null,
                    ForgotPasswordState.ChangePassword(email, registerData, resetCode, retrieveCodeTime, spamBlockTimeStart),
                    null
                )
                applyState(loginDomainState)
            }
            is RequestStatus.ERROR -> {
                // Only these code and session errors keep the user on the verify step with an
                // error block; any other error goes to the shared handler.
                when (requestStatus.internalError) {
                    InternalErrorResult.PASSWORD_RESET_SESSION_IS_INVALID,
                    InternalErrorResult.PASSWORD_RESET_PASSWORD_CODE_SESSION_HAS_EXPIRED,
                    InternalErrorResult.PASSWORD_RESET_NO_MORE_CONFIRMATION_ATTEMPTS_ARE_ALLOWED,
                    InternalErrorResult.PASSWORD_IS_NOT_VALID,
                    InternalErrorResult.PASSWORD_RESET_PASSWORD_CODE_IS_INVALID -> {
                        // The step falls back to Verify rather than ChangePassword, so the code
                        // can be entered again with the same email, timers and spam-block start.
                        val state = LoginDomainState.ForgotPassword(
                            LoginStateErrorBlock(
                                requestStatus.receivedServerErrorCode,
                                requestStatus.message,
                                false,
                                null,
                                requestStatus.internalError,
                                System.currentTimeMillis(),
                                accountNumber,
                                serialNumber,
                            ),
                            ForgotPasswordState.Verify(email, registerData, retrieveCodeTime, spamBlockTimeStart),
                            null
                        )
                        applyState(state)
                    }
                    else -> {
                        handleErrorStatus(requestStatus, result, null)
                    }
                }
            }
        }
    }

    suspend fun setupForgotPasswordBeginState() {
        // Every forgot-password flow starts here with no email or register data and a spam-block
        // start of 0.
        val state = LoginDomainState.ForgotPassword(null, ForgotPasswordState.Begin(null, null, null, 0L), null)
        applyState(state)
    }

    suspend fun setupForgotPasswordVerifyState() {
        val prevState = previousLoginDomainState
        // Carry the data of the previous forgot-password step over into the verify step
        val loginDomainState: LoginDomainState = if (prevState is LoginDomainState.ForgotPassword) {
            val prevForgotPasswordData = prevState.passwordState
            when (prevForgotPasswordData) {
                is ForgotPasswordState.Begin -> {
                    // Begin may still hold a null email, so it becomes an empty string for Verify.
                    LoginDomainState.ForgotPassword(null, ForgotPasswordState.Verify(prevForgotPasswordData.email ?: "", prevForgotPasswordData.registerData, prevForgotPasswordData.remainsSeconds ?: 0L, prevForgotPasswordData.spamTimeStart), null)
                }
                is ForgotPasswordState.Verify -> {
                    LoginDomainState.ForgotPassword(null, ForgotPasswordState.Verify(prevForgotPasswordData.email, prevForgotPasswordData.registerData, prevForgotPasswordData.remainsSeconds ?: 0L, prevForgotPasswordData.spamTimeStart), null)
                }
                is ForgotPasswordState.ChangePassword -> {
                    LoginDomainState.ForgotPassword(null, ForgotPasswordState.Verify(prevForgotPasswordData.email, prevForgotPasswordData.registerData, prevForgotPasswordData.remainsSeconds ?: 0L, prevForgotPasswordData.spamTimeStart), null)
                }
            }
        } else {
            // When the flow did not come from a forgot-password step, Verify starts with an empty
            // email, no register data and both times at 0.
            LoginDomainState.ForgotPassword(null, ForgotPasswordState.Verify("", null, 0L, 0L), null)
        }
        applyState(loginDomainState)
    }

    private fun isThemeSelectNeed(): Boolean {
        // This always returns false.
        return false
    }

}
