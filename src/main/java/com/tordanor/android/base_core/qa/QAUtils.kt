package com.tordanor.android.base_core.qa

import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * QA helpers: crash reporting, the user data sent with the reports, and hiding values in QA text.
 */
object QAUtils {
    private const val TAG = "QAUtils"

    /**
     * Crashlytics when Firebase is set up in this process, else null (as in tests).
     */
    private fun crashlytics(): FirebaseCrashlytics? = try {
        FirebaseCrashlytics.getInstance()
    } catch (e: IllegalStateException) {
        null
    }

    /**
     * Attaches the user data to the crash reports; without Firebase it is only logged.
     */
    fun addUserData(data: String) {
        val crashlytics = crashlytics()
        if (crashlytics != null) crashlytics.setCustomKey("user_data", data) else SPlog.d(TAG, "user data: $data")
    }

    /**
     * Scrambles a value (a DRM key id, a URL) shown in QA text by reversing it, so it is not
     * readable at a glance but can be read back. Null stays null.
     */
    fun shuffleQaString(value: String?): String? = value?.reversed()

    /**
     * Sends logs and non-fatal errors to Crashlytics; without Firebase they only go to the log.
     */
    object CrashLoggerUtils {
        fun log(message: String) {
            val crashlytics = crashlytics()
            if (crashlytics != null) crashlytics.log(message) else SPlog.d(TAG, message)
        }

        fun log(t: Throwable) {
            log(t.stackTraceToString())
        }

        fun sendNonFatalThrowable(t: Throwable) {
            val crashlytics = crashlytics()
            if (crashlytics != null) crashlytics.recordException(t) else SPlog.e(TAG, t.stackTraceToString())
        }
    }
}
