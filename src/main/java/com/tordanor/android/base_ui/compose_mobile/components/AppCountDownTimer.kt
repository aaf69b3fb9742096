package com.tordanor.android.base_ui.compose_mobile.components

import android.os.CountDownTimer

/**
 * A countdown on the looper of the thread that sets it up. Each setupTimer replaces the earlier
 * countdown; ticks and the finish go to the event listener, and the finish also runs onTimerFinish.
 */
class AppCountDownTimer {
    /**
     * What a running countdown reports.
     */
    interface TimerEvent {
        fun onTick(millisUntilFinished: Long)
        fun onFinished()
    }

    private var timer: CountDownTimer? = null
    private var eventListener: TimerEvent? = null

    fun setEventListener(listener: TimerEvent) {
        eventListener = listener
    }

    fun setupTimer(timerLeft: Long, timerInterval: Long, onTimerFinish: () -> Unit) {
        timer?.cancel()
        timer = object : CountDownTimer(timerLeft, timerInterval) {
            override fun onTick(millisUntilFinished: Long) {
                eventListener?.onTick(millisUntilFinished)
            }

            override fun onFinish() {
                eventListener?.onFinished()
                onTimerFinish()
            }
        }
    }

    fun startTimer() {
        timer?.start()
    }

    fun stopTimer() {
        timer?.cancel()
    }
}
