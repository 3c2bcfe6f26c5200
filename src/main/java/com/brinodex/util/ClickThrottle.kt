package com.brinodex.util

import io.reactivex.Scheduler
import java.util.concurrent.TimeUnit

/**
 * Lets one action through per [window]: the first call runs at once (on [scheduler]); later calls
 * within the window after it are dropped.
 */
class ClickThrottle(window: Long, unit: TimeUnit, private val scheduler: Scheduler) {
    private val windowMillis = unit.toMillis(window)
    private var last = Long.MIN_VALUE

    fun throttle(action: () -> Unit) {
        val now = scheduler.now(TimeUnit.MILLISECONDS)
        synchronized(this) {
            if (last != Long.MIN_VALUE && now - last < windowMillis) return
            last = now
        }
        scheduler.scheduleDirect(action)
    }
}
