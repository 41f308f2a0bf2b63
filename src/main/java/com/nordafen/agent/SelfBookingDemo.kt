/*
 * Builds fixed self-booking JSON payloads for the place, offers and days steps, with display
 * labels in Arabic or English picked by one flag. Keys, codes and dates stay the same in both
 * languages; only the labels change, through localize. Each call builds a fresh object, so callers
 * may change the result freely.
 */
package com.nordafen.agent

import org.json.JSONArray
import org.json.JSONObject

/**
 * Fixed sample self-booking payloads (place, offers, days), in Arabic or English.
 */
object SelfBookingDemo {
    /**
     * Returns arText when ar is true, else enText; both strings are passed in already built.
     */
    private fun localize(ar: Boolean, arText: String, enText: String) = if (ar) arText else enText

    /**
     * One governorate with one city and one vehicle type, plus a preset value that already points
     * at those keys, with changes allowed.
     */
    fun place(ar: Boolean): JSONObject = JSONObject()
        .put("governorates", JSONArray(listOf(JSONObject()
            .put("key", "cairo")
            .put("label", localize(ar, "القاهرة", "Cairo"))
            .put("cities", JSONArray(listOf(JSONObject()
                .put("key", "cairo_maadi")
                .put("label", localize(ar, "المعادي", "Maadi"))))))))
        .put("vehicles", JSONArray(listOf(JSONObject().put("key", "car").put("label", localize(ar, "ملاكي", "Car")))))
        .put("vehicle_other", "other")
        .put("value", JSONObject().put("governorate", "cairo").put("area", "cairo_maadi").put("vehicle_type", "car"))
        .put("can_change", true)

    /**
     * One offer that is not yet picked, with a single pay line; none is false because an offer
     * exists.
     */
    fun offers(ar: Boolean): JSONObject = JSONObject()
        .put("offers", JSONArray(listOf(JSONObject()
            .put("need_id", 1)
            .put("client", "fleetco")
            .put("client_label", localize(ar, "فليتكو", "Fleetco"))
            .put("hub", localize(ar, "مخزن المعادي", "Maadi hub"))
            .put("vehicle", localize(ar, "ملاكي", "Car"))
            .put("distance", localize(ar, "~7 كم", "~7 km"))
            .put("lines", JSONArray(listOf(JSONObject()
                .put("label", localize(ar, "ثابت في اليوم", "Fixed per day"))
                .put("value", localize(ar, "300 جنيه", "300 EGP")))))
            .put("picked", false))))
        .put("none", false)
        .put("can_change", true)

    /**
     * One day with two windows; midday is marked full, which SelfBookingRules.canSend treats as
     * not sendable, so only morning can pass that check.
     */
    fun days(ar: Boolean): JSONObject = JSONObject()
        .put("days", JSONArray(listOf(JSONObject()
            .put("date", "2026-11-09")
            .put("date_label", "09/11/2026")
            .put("day_name", localize(ar, "الاتنين", "Monday"))
            .put("windows", JSONArray(listOf(
                JSONObject().put("key", "morning").put("label", localize(ar, "صباحًا (9–12)", "Morning (9–12)")).put("full", false),
                JSONObject().put("key", "midday").put("label", localize(ar, "الظهر (12–4)", "Midday (12–4)")).put("full", true)))))))
        .put("place", localize(ar, "مكتب المعادي", "Maadi office"))
        .put("can_book", true)
}
