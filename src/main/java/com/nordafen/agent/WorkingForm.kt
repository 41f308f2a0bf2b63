package com.nordafen.agent

import org.json.JSONObject

// The translatable copy of the user's own surface: the client choices and a
// map of labels by key.
data class WorkingForm(
	val clients: List<Choice>,
	val labels: Map<String, String>,
) {
	companion object {
		fun parse(o: JSONObject): WorkingForm {
			// A missing clients array gives no choices; a missing key or label becomes an empty
			// string.
			val clients = o.optJSONArray("clients")?.let { a ->
				(0 until a.length()).map { val c = a.getJSONObject(it); Choice(c.optString("key"), c.optString("label")) }
			} ?: emptyList()
			// Without a labels object every label() call returns its fallback.
			val obj = o.optJSONObject("labels") ?: JSONObject()
			val labels = buildMap {
				obj.keys().forEach { key -> put(key, obj.optString(key)) }
			}
			return WorkingForm(clients, labels)
		}
	}

	// The translated text for a key, or the given fallback when it is missing or blank.
	fun label(key: String, fallback: String): String =
		labels[key]?.takeIf { it.isNotBlank() } ?: fallback
}
