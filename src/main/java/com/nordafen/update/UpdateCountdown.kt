package com.nordafen.update

import java.util.Locale

// حاسبة المهلة المتبقية. تُحسب من نهاية المهلة ووقت السيرفر مطروحاً منها
// الوقت المنقضي منذ الجلب؛ بلا مهلة أو بلا server_now لا يوجد عدّ.
object UpdateCountdown {
    enum class Mode { OPTIONAL, COUNTDOWN, WAIT_CALL, FORCED }

    fun leftMs(release: Release, fetchedAt: Long, now: Long): Long? {
        val end = release.graceEndsAt ?: return null
        val sn = release.serverNow ?: return null
        return end - sn - (now - fetchedAt)
    }

    fun mode(forced: Boolean, leftMs: Long?, onCall: Boolean): Mode = when {
        !forced -> Mode.OPTIONAL
        leftMs == null -> Mode.FORCED                  // بلا مؤقت ⇒ إجباري فوراً
        leftMs > 0 -> Mode.COUNTDOWN
        onCall -> Mode.WAIT_CALL                        // نفدت والمكالمة مستمرة ⇒ انتظار انتهائها
        else -> Mode.FORCED                            // نفدت ولا مكالمة ⇒ إجباري
    }

    // الثواني مقرَّبة للأعلى، تُمرَّر دقائق وثوانٍ
    fun clock(leftMs: Long): String {
        val s = (leftMs.coerceAtLeast(0) + 999) / 1000
        return String.format(Locale.ROOT, "%02d:%02d", s / 60, s % 60)
    }

    // إن بقيت ساعة فأكثر تُمرَّر الساعات أيضاً، وإلا فكـ clock
    fun clockSmart(leftMs: Long): String {
        val total = (leftMs.coerceAtLeast(0) + 999) / 1000
        if (total >= 3600) return String.format(Locale.ROOT, "%d:%02d:%02d", total / 3600, (total % 3600) / 60, total % 60)
        return clock(leftMs)
    }
}
