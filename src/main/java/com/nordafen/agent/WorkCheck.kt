package com.nordafen.agent

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZonedDateTime

// The occasional working-hours check-in. Pure schedule logic kept apart from the
// device, so the "when do we ask" rules are decided here. Cairo time.
//
// The store shape:
//   {"time":"17:00","close":"23:59","days":[1,2,3,4],"day":"2026-06-22",
//    "answer":"yes"|"no"|null}
//
// days are JS getDay() numbers: 0 = Sunday … 6 = Saturday.
data class WorkCheck(
	val time: String,
	val close: String,
	val days: List<Int>,
	val day: String,
	val answer: String?,
) {
	private fun cairo(nowMs: Long): ZonedDateTime =
		Instant.ofEpochMilli(nowMs).atZone(Reminders.CAIRO)

	/**
	 * Unparseable text gives null, which keeps the window shut and makes nextAsk null.
	 */
	private fun clock(text: String): LocalTime? = try { LocalTime.parse(text) } catch (e: Exception) { null }

	// JS-style day of week: 0 = Sunday … 6 = Saturday.
	private fun weekday(date: LocalDate): Int = date.dayOfWeek.value % 7

	// Is this one of the scheduled check days?
	fun isCheckDay(date: LocalDate): Boolean = weekday(date) in days

	// May the app ask right now? — a scheduled day, inside the window. A window
	// given backwards (close before time) is simply never open, not an error.
	fun isOpen(nowMs: Long): Boolean {
		val now = cairo(nowMs)
		val from = clock(time) ?: return false
		val to = clock(close) ?: return false
		// Seconds are dropped so the whole closing minute counts: at 23:59:30 with close "23:59"
		// the window is still open.
		val hm = now.toLocalTime().withSecond(0).withNano(0)
		return isCheckDay(now.toLocalDate()) && !hm.isBefore(from) && !hm.isAfter(to)
	}

	// The answer that counts for a given moment — only when its day is still today.
	fun answerOn(nowMs: Long): String? =
		if (day == cairo(nowMs).toLocalDate().toString()) answer else null

	// When the app should be nudged to ask next: today's moment if it has not
	// arrived and there is no answer for today yet, else the first scheduled future
	// day's moment — up to a week ahead. Null when no day in that range qualifies.
	fun nextAsk(nowMs: Long): Long? {
		val ask = clock(time) ?: return null
		val today = cairo(nowMs).toLocalDate()
		// Days 0 through 7 reach the same weekday next week, so a lone check day whose time has
		// passed today still yields next week's moment.
		for (n in 0L until 8L) {
			val date = today.plusDays(n)
			if (!isCheckDay(date)) continue
			val moment = date.atTime(ask).atZone(Reminders.CAIRO).toInstant().toEpochMilli()
			if (moment <= nowMs) continue
			// An answer for today skips only today's moment; later days are still offered.
			if (n == 0L && answerOn(nowMs) != null) continue
			return moment
		}
		return null
	}
}
