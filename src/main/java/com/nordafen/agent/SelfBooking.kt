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
