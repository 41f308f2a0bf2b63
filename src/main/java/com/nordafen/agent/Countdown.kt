package com.nordafen.agent

/** عقارب العد التنازلي بالأيام والساعات والدقائق؛ دالة بحتة بلا مؤقت. */
object Countdown {

    /** عقارب المتبقي حتى [deadlineMs]، أو null بعد الوقت. */
    fun parts(nowMs: Long, deadlineMs: Long): Triple<Long, Long, Long>? {
        // Whole minutes only, rounded down: 90,061,000 ms is 1501 minutes, giving 1 day, 1 hour, 1
        // minute.
        val msLeft = deadlineMs - nowMs
        if (msLeft <= 0) return null
        val minutesLeft = msLeft / 60000
        return Triple(minutesLeft / 1440, minutesLeft / 60 % 24, minutesLeft % 60) // أيام، ساعات، دقائق
    }
}
