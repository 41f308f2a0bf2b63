package com.nordafen.agent

import org.json.JSONObject

/**
 * The problem report, as home and the chat's unread check carry it: the kinds of problem the
 * agent can report and the current report with its state and, once answered, what was done.
 */
data class ProblemInfo(
    val title: String?,
    val types: List<Choice>,
    val id: Long?,
    val typeLabel: String?,
    val status: String?,
    val statusLabel: String?,
    val answer: String?,
) {
    companion object {
        /** JSON null and blank text read as null. */
        private fun str(o: JSONObject?, k: String): String? =
            if (o == null || o.isNull(k)) null else o.optString(k).takeIf { it.isNotBlank() }

        /**
         * A null object gives no problem report at all. A missing or null "current" leaves the
         * report fields null; type entries that are not objects are skipped.
         */
        fun parse(o: JSONObject?): ProblemInfo? = o?.let {
            val a = it.optJSONArray("types")
            val cur = it.optJSONObject("current")
            ProblemInfo(
                title = str(it, "title"),
                types = if (a == null) emptyList() else (0 until a.length()).mapNotNull { i -> a.optJSONObject(i) }
                    .map { t -> Choice(t.optString("key"), t.optString("label")) },
                id = cur?.optLong("id"),
                typeLabel = str(cur, "type_label"),
                status = str(cur, "status"),
                statusLabel = str(cur, "status_label"),
                answer = str(cur, "answer"),
            )
        }
    }
}
