/*
 * Drives AppCountDownTimer on Robolectric's main looper, whose clock advances only through
 * idleFor, so ticks and the finish happen at exact simulated times. The listener and the finish
 * callbacks all append to one events list, which shows the order they ran in.
 */
package com.tordanor.android.base_ui.compose_mobile.components

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppCountDownTimerTest {
    private val events = mutableListOf<String>()

    private fun timer() = AppCountDownTimer().apply {
        setEventListener(object : AppCountDownTimer.TimerEvent {
            override fun onTick(millisUntilFinished: Long) {
                events.add("tick")
            }

            override fun onFinished() {
                events.add("listener finished")
            }
        })
    }

    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun ticksThenFinishesWhenItsTimeIsUp() {
        val timer = timer()
        timer.setupTimer(2000, 500) { events.add("finished") }
        timer.startTimer()

        idleFor(1000)
        assertTrue(events.isNotEmpty() && events.all { it == "tick" })
        idleFor(1100)
        // After 2100 ms of a 2000 ms countdown, the listener's onFinished has run before the
        // callback given to setupTimer.
        assertEquals(listOf("listener finished", "finished"), events.takeLast(2))
    }

    @Test
    fun stopOrNewSetupCancelsTheEarlierCountdown() {
        val stopped = timer()
        stopped.setupTimer(1000, 500) { events.add("stopped finished") }
        stopped.startTimer()
        stopped.stopTimer()

        // Has no listener, so only its finish callbacks are recorded.
        val replaced = AppCountDownTimer()
        replaced.setupTimer(1000, 500) { events.add("first finished") }
        replaced.startTimer()
        replaced.setupTimer(3000, 500) { events.add("second finished") }
        replaced.startTimer()

        // At 2000 ms the first 1000 ms countdown would have ended had the second setup not
        // cancelled it; the 3000 ms one ends by 3100 ms.
        idleFor(2000)
        assertTrue("stopped finished" !in events && "first finished" !in events && "second finished" !in events)
        idleFor(1100)
        assertEquals("second finished", events.last())
    }
}
