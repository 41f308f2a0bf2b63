/*
 * Parses a booking JSON object into days, each holding its time windows, along with place, offer,
 * a booking flag and labels. Missing "days" or "windows" arrays become empty lists, and any array
 * element that is not an object makes getJSONObject throw.
 */
package com.nordafen.agent

import org.json.JSONObject

/** Booking page data: the available days with their time windows. */
data class BookData(
    val days: List<BookDay>,
    val place: String?,
    val offer: String?,
    val canBook: Boolean,
    /** UI labels keyed by string key; see [label] for the fallback rule. */
    val labels: Map<String, String>,
) {
    /**
     * Blank values count as absent: a stored " " returns the fallback.
     */
    fun label(key: String, fallback: String): String =
        labels[key]?.takeIf { it.isNotBlank() } ?: fallback

    companion object {
        fun parse(o: JSONObject): BookData = BookData(
            days = o.optJSONArray("days")?.let { a ->
                (0 until a.length()).map { i ->
                    val d = a.getJSONObject(i)
                    val w = d.optJSONArray("windows")
                    BookDay(
                        date = d.optString("date"),
                        dateLabel = d.optString("date_label"),
                        dayName = d.optString("day_name"),
                        windows = w?.let { wa ->
                            (0 until wa.length()).map { j ->
                                val x = wa.getJSONObject(j)
                                // Missing keys become "" and a missing "full" becomes false (not
                                // full).
                                BookWindow(x.optString("key"), x.optString("label"), x.optBoolean("full"))
                            }
                        } ?: emptyList(),
                    )
                }
            } ?: emptyList(),
            place = o.text("place"),
            offer = o.text("offer"),
            canBook = o.optBoolean("can_book"),
            labels = o.optJSONObject("labels").labelsOf(),
        )
    }
}
