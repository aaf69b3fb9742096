/*
 * Checks that without Firebase, user data, log lines and non-fatal throwables are written to the
 * Android log under the QAUtils tag, read back through Robolectric's ShadowLog.
 */
package com.tordanor.android.base_core.qa

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class QAUtilsTest {
    @Test
    fun withoutFirebaseReportsOnlyGoToTheLog() {
        QAUtils.addUserData("pid 42")
        QAUtils.CrashLoggerUtils.log("player error")
        QAUtils.CrashLoggerUtils.sendNonFatalThrowable(Throwable("pip not supported"))

        val messages = ShadowLog.getLogsForTag("QAUtils").map { it.msg }
        assertTrue(messages.any { it.contains("pid 42") })
        assertTrue(messages.any { it == "player error" })
        assertTrue(messages.any { it.contains("pip not supported") })
    }
}
