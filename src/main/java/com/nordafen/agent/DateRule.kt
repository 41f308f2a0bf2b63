package com.nordafen.agent

import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** قواعد التواريخ بصرف محايد (لا Android). */
object DateRule {
    private val SHOW = DateTimeFormatter.ofPattern("dd/MM/yyyy")

    /** ضبط فترة تُكتب من حقلَي «من/إلى»: لا بعد «اليوم»، الحد الأقصى يُقصّ من النهاية. */
    fun fix(from: LocalDate, to: LocalDate, today: LocalDate, maxDays: Int): Pair<LocalDate, LocalDate> {
        // Order matters: both ends are clamped to today before t is raised to f, so the span cap
        // works on dates already in range.
        var f = if (from.isAfter(today)) today else from
        var t = if (to.isAfter(today)) today else to
        if (t.isBefore(f)) t = f
        // The span counts both ends, so maxDays 7 from the 1st caps at the 7th; values below 1 act
        // as 1.
        val cap = f.plusDays((maxDays.coerceAtLeast(1) - 1).toLong())
        if (t.isAfter(cap)) t = cap
        return f to t
    }

    /** أقصى تاريخ «إلى» مسموح من [from]. */
    fun lastTo(from: LocalDate, today: LocalDate, maxDays: Int): LocalDate {
        val cap = from.plusDays((maxDays.coerceAtLeast(1) - 1).toLong())
        return if (cap.isAfter(today)) today else cap
    }

    /** صيغة العرض dd/MM/yyyy. */
    fun show(day: LocalDate): String = day.format(SHOW)

    /** يحوّل بداية الأسبوع من إعداد السيرفر (0…6) إلى 1…7. */
    fun firstDayOfWeek(serverWeekStart: Int): Int = serverWeekStart.coerceIn(0, 6) + 1

    /** يحوّل نصاً محلياً YYYY-MM-DD إلى تاريخ؛ الصيغة الفاسدة ترجع الاحتياطي. */
    fun parse(day: String?, fallback: LocalDate): LocalDate =
        runCatching { LocalDate.parse(day.orEmpty()) }.getOrNull() ?: fallback
}
