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
            // A missing "governorates" array yields an empty list, and an entry that is not an
            // object makes getJSONObject throw.
            val govs = o.optJSONArray("governorates")?.let { arr ->
                (0 until arr.length()).map { i ->
                    val g = arr.getJSONObject(i)
                    Governorate(
                        key = g.optString("key"),
                        label = g.optString("label"),
                        cities = choicesOf(g.optJSONArray("cities")),
                    )
                }
            }.orEmpty()
            // "value" holds the current selections and may be absent. The key "vehicle_other" is
            // read twice: vehicleOther comes from the top level and vehicleTyped from inside
            // "value".
            val value = o.optJSONObject("value")
            return PlaceForm(
                governorates = govs,
                vehicles = choicesOf(o.optJSONArray("vehicles")),
                vehicleOther = o.optString("vehicle_other"),
                governorate = text(value, "governorate"),
                area = text(value, "area"),
                vehicleType = text(value, "vehicle_type"),
                vehicleTyped = text(value, "vehicle_other"),
                needsName = o.optBoolean("needs_name"),
                canChange = o.optBoolean("can_change"),
                warning = text(o, "warning"),
                labels = labelsOf(o.optJSONObject("labels")),
            )
        }
    }
}
