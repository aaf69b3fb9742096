package com.tordanor.android.base_core.domain

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * One background thread for work that must run in order, off the main thread.
 */
object BackgroundExecutor {
    private val executor = Executors.newSingleThreadExecutor()

    fun getSafeBackgroundExecutor(): Executor = executor
}
