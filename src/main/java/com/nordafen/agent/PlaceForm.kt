/*
 * Turns the server's JSON description of the place-and-vehicle form into a PlaceForm that holds
 * the choice lists, the current selections and the display labels. The companion's parse is the
 * only builder shown. It reads the top-level object for lists, flags and labels, and reads a
 * nested "value" object for the selections.
 */
package com.nordafen.agent

import org.json.JSONObject

/** The place and vehicle form, as the server describes it. */
data class PlaceForm(
    val governorates: List<Governorate>,
    val vehicles: List<Choice>,
    val vehicleOther: String,
    val governorate: String?,
    val area: String?,
    val vehicleType: String?,
    val vehicleTyped: String?,
    val needsName: Boolean,
    val canChange: Boolean,
    val warning: String?,
    val labels: Map<String, String>,
) {
    /** The server-provided label for [key], falling back to [fallback] when absent or blank. */
    fun label(key: String, fallback: String): String =
        labels[key]?.takeIf { it.isNotBlank() } ?: fallback

    companion object {
        fun parse(o: JSONObject): PlaceForm {
            // Each governorate entry is read with getJSONObject, so it must be a JSON object or
            // parsing throws; a missing "governorates" array gives an empty list through orEmpty.
            val govs = o.optJSONArray("governorates")?.let { arr ->
                (0 until arr.length()).map { i ->
                    val g = arr.getJSONObject(i)
                    Governorate(
                        key = g.optString("key"),
                        label = g.optString("label"),
                        cities = g.optJSONArray("cities").choicesOf(),
                    )
                }
            }.orEmpty()
            // optJSONObject gives null when "value" is absent, and that result is passed to text
            // as it is.
            val value = o.optJSONObject("value")
            // vehicleOther reads the top-level "vehicle_other", while vehicleTyped reads the same
            // key inside "value", so the two fields come from different objects.
            return PlaceForm(
                governorates = govs,
                vehicles = o.optJSONArray("vehicles").choicesOf(),
                vehicleOther = o.optString("vehicle_other"),
                governorate = value.text("governorate"),
                area = value.text("area"),
                vehicleType = value.text("vehicle_type"),
                vehicleTyped = value.text("vehicle_other"),
                needsName = o.optBoolean("needs_name"),
                canChange = o.optBoolean("can_change"),
                warning = o.text("warning"),
                labels = o.optJSONObject("labels").labelsOf(),
            )
        }
    }
}
