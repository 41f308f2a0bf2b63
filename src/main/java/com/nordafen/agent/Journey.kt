package com.nordafen.agent

import org.json.JSONArray
import org.json.JSONObject

/**
 * Where a hired agent stands after the interview: the [stage] label and the current stage's
 * [note] (title, text and, on the way to the hub, the hub). Training fills the session fields,
 * the hub stage the [steps], and coming back the [papers] to bring and the [office].
 */
data class Journey(
    val stage: String?,
    val note: Note?,
    val training: Boolean = false,
    val client: String? = null,
    val attempt: String? = null,
    val triesLeft: String? = null,
    val result: String? = null,
    val session: String? = null,
    val link: String? = null,
    val steps: List<String> = emptyList(),
    val papers: List<String> = emptyList(),
    val office: Office? = null,
) {
    companion object {
        private fun str(o: JSONObject?, k: String): String? =
            if (o == null || o.isNull(k)) null else o.optString(k).takeIf { it.isNotBlank() }

        private fun lines(a: JSONArray?): List<String> =
            if (a == null) emptyList() else (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() }

        /**
         * A null object yields no journey. The first stage object present among waiting,
         * training, to_hub and comeback is read.
         */
        fun parse(o: JSONObject?): Journey? {
            o ?: return null
            val stage = str(o, "stage_label")
            val s = o.optJSONObject("waiting") ?: o.optJSONObject("training")
                ?: o.optJSONObject("to_hub") ?: o.optJSONObject("comeback")
            val hub = s?.optJSONObject("hub")?.let { h ->
                Hub(h.optString("name"), str(h, "company"), str(h, "address"), str(h, "map_link"))
            }
            return Journey(
                stage = stage,
                note = s?.let { Note(it.optString("title"), it.optString("text"), hub) },
                training = o.has("training"),
                client = str(s, "client"),
                attempt = str(s, "attempt"),
                triesLeft = str(s, "tries_left_label"),
                result = str(s?.optJSONObject("result"), "label"),
                session = str(s, "session"),
                link = str(s, "link"),
                steps = lines(s?.optJSONArray("steps")),
                papers = lines(s?.optJSONArray("papers")),
                office = s?.optJSONObject("office")?.let { x ->
                    Office(str(x, "name"), str(x, "address"), str(x, "map_link"), false, null, null)
                },
            )
        }
    }
}
