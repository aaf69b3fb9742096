package com.tordanor.android.login_core

import com.tordanor.android.base_core.domain.AppConfigProvider
import com.tordanor.android.base_core.domain.BaseUseCase
import com.tordanor.android.base_core.domain.DataResult
import com.tordanor.android.base_core.domain.Profile
import com.tordanor.android.base_core.domain.RequestStatus
import com.tordanor.android.base_core.domain.SystemProvider
import com.tordanor.android.base_core.domain.announcement.AnnouncementList
import com.tordanor.android.base_core.domain.login.LoginDomainState
import com.tordanor.android.base_core.domain.main_frame.BrainAction
import com.tordanor.android.base_core.domain.main_frame.MasterBrain
import com.tordanor.android.base_core.qa.SPlog
import dagger.Reusable

@Reusable
class LoginUseCase(
    private val loginSystemProvider: LoginSystemProvider,
    private val coreSystemProvider: SystemProvider,
    private val masterBrain: MasterBrain,
    private val loginModel: LoginModel
) : BaseUseCase {
    /**
     * Must be assigned before any method runs, or access throws.
     */
    private lateinit var repository: LoginRepository

    suspend fun createProfile(profileName: String) {
        applyState(loginModel.changeStateToRequest())
        // Exceptions become error results, so failures still reach the error action instead of
        // escaping.
        val profileResult = try {
            repository.createProfile(profileName)
        } catch (e: Exception) {
            DataResult.error(e.message, null, e)
        }
        return if (profileResult.requestStatus == RequestStatus.SUCCESS) {
            processProfiles()
        } else {
            // Any status other than SUCCESS must be RequestStatus.ERROR; the cast throws
            // otherwise.
            handleErrorStatus(profileResult.requestStatus as RequestStatus.ERROR, profileResult)
        }
    }

    private suspend fun processToa() {
        val toaResult = try {
            repository.getTOA()
        } catch (e: Exception) {
            DataResult.error(e.message, null, e)
        }
        if (toaResult.requestStatus == RequestStatus.SUCCESS) {
            val annList = toaResult.data
            setupToaState(annList)
        } else {
            handleErrorStatus(toaResult.requestStatus as RequestStatus.ERROR, toaResult)
        }
    }

    private suspend fun processProfiles() {
        val profileResult = try {
            repository.loadProfiles()
        } catch (e: Exception) {
            DataResult.error(e.message, null, e)
        }
        SPlog.d("LOGIN_CORE_usecase", "process profiles")
        if (profileResult.requestStatus == RequestStatus.SUCCESS) {

            val profileList = profileResult.data ?: emptyList()
            // A single profile (or any re-login) is activated directly; several profiles need a choice
            if (profileList.size <= 1 || loginModel.isReLogin) {
                if (profileList.isNotEmpty()) {
                    if (!loginModel.isReLogin) {
                        val defaultProfileId = repository.getDefaultProfileId()
                        // Falls back to the first profile when no profile matches the stored
                        // default id.
                        val defaultProfile = profileList.find { defaultProfileId == it.id }
                        if (defaultProfile != null) {
                            activateProfile(defaultProfile)
                        } else {
                            SPlog.d("LOGIN_CORE_usecase", "process profiles activate first")
                            activateProfile(profileList.first())
                        }
                    } else {
                        SPlog.d("LOGIN_CORE_usecase", "process profiles activate first for re-login cause")
                        // Re-login ignores the stored default and any profile count and always
                        // takes the first profile.
                        activateProfile(profileList.first())
                    }
                } else {
                    // An empty list, or null data, leads to the create-profile state.
                    setupCreateProfileState()
                }
            } else {
                val chooseProfile = profileResult.data ?: emptyList()
                setupChooseProfileState(chooseProfile)
            }

        } else {
            handleErrorStatus(profileResult.requestStatus as RequestStatus.ERROR, profileResult)
        }
    }

    private suspend fun activateProfile(profile: Profile) {
        // The default profile id and name are stored before activation, so they stay saved even if
        // activation then fails.
        repository.setDefaultProfileId(profile.id)
        repository.setDefaultProfileName(profile.name)
        val activateResult = try {
            // Guest mode skips the server call and treats activation as successful.
            if (AppConfigProvider.config.isGuestMode) DataResult.success(profile.id) else repository.activateProfile(profile.id)
        } catch (e: Exception) {
            DataResult.error(e.message, null, e)
        }
        if (activateResult.requestStatus == RequestStatus.SUCCESS) {
            if (loginModel.isReLogin) {
                masterBrain.onAction(BrainAction.ReLoginFinishedAction)
            } else {
                masterBrain.onAction(BrainAction.LoginDoneAction)
            }
        } else {
            handleErrorStatus(activateResult.requestStatus as RequestStatus.ERROR, activateResult)
        }
        // Reset after either outcome, so a failed re-login does not leave the flag set for the
        // next login.
        loginModel.isReLogin = false
    }

    private suspend fun setupRedirectState() {
        applyState(LoginDomainState.REDIRECTING(loginModel.getPreviousLoginDomainState()))
    }

    private fun isStoredLoginDataEmpty(): Boolean {
        return repository.getLoginStoredData().isEmpty()
    }

    private fun isFirstAppLaunch(): Boolean {
        // True only on a TV box without auto-login, besides the repository flag.
        return repository.isFirstAppLaunch() && coreSystemProvider.isDeviceTVBox && !coreSystemProvider.isAutoLogin()
    }


    private fun handleActualPid(pid: String?): String? {
        if (loginSystemProvider.isNoraGo) {
            if (pid == null) {
                // With isNoraGo, a missing pid falls back to the stored one and a given pid is
                // saved; otherwise the pid is returned unchanged.
                return repository.pid
            } else {
                repository.savePid(pid)
            }
        }

        return pid
    }


    private suspend fun handleErrorStatus(requestStatus: RequestStatus.ERROR, result: DataResult<*>, announcementList: AnnouncementList? = null) {
        val errorResult = DataResult.error<Any>(
            msg = requestStatus.message.let { if (it.isBlank()) null else it },
            sourceResult = result,
            errCode = requestStatus.receivedServerErrorCode,
            internalError = requestStatus.internalError,
            spamBlockTime = requestStatus.spamBlockTime,
            announcementList = announcementList,
        )
        masterBrain.onAction(BrainAction.ErrorAction(errorResult))
    }
}
