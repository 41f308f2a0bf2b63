package com.nordafen.agent

import org.json.JSONArray
import org.json.JSONObject

/** Small JSON helpers for the arbitrary-shape self-booking payloads. */
fun JSONObject?.text(k: String): String? =
    if (this == null || isNull(k)) null else optString(k).ifBlank { null }

/**
 * Every key is kept. Values are read through optString, so values that are not strings arrive as
 * text.
 */
fun JSONObject?.labelsOf(): Map<String, String> =
    if (this == null) emptyMap() else keys().asSequence().associateWith { optString(it) }

fun JSONArray?.choicesOf(): List<Choice> =
    if (this == null) emptyList() else (0 until length()).map {
        // getJSONObject throws when an element is not an object. A missing key or label becomes an
        // empty string.
        val o = getJSONObject(it); Choice(o.optString("key"), o.optString("label"))
    }

/** An open self booking on home: the step the applicant is at (place, offers, papers or book). */
data class SelfBooking(val step: String) {
    companion object {
        /** Null when home carries no self booking. */
        fun parse(o: JSONObject?): SelfBooking? = o?.let { SelfBooking(it.optString("step")) }
    }
}

/** The screen that resumes a self booking at its step; an unknown step goes home. */
fun stepScreen(booking: SelfBooking): Screen = when (SelfBookingRules.nextScreen(booking)) {
    "place" -> Screen.PLACE
    "offers" -> Screen.OFFERS
    "papers" -> Screen.UPLOAD
    "book" -> Screen.BOOK
    else -> Screen.HOME
}

/**
 * What to show when a self-booking request failed: the internet text when offline, else the first
 * field error under "errors", then the server's message, then the generic failure text.
 */
internal fun selfProblem(answer: Answer, tx: Tx): String =
    if (answer.offline) tx.selfNeedsInternet
    else answer.json.optJSONObject("errors")?.let { bag ->
        bag.keys().asSequence().firstNotNullOfOrNull { bag.optJSONArray(it)?.optString(0)?.takeIf(String::isNotBlank) }
    } ?: answer.message ?: tx.failed
