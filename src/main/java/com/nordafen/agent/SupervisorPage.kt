/*
 * Builds a SupervisorPage from a JSON response and looks up its interface labels. parse walks the
 * top-level object, then each section, each row in it, and each row's actions, papers and paper
 * types, building the nested data classes as it goes. Four receiver-nullable helpers turn missing
 * arrays or objects into empty lists, empty maps or nulls, so no branch of the tree needs its own
 * null check. Required texts use optString and become "" when absent, while optional ones go
 * through str and become null.
 */
package com.nordafen.agent

import org.json.JSONArray
import org.json.JSONObject

/**
 * The supervisor screen: a title, an intro, the 'supervisor of' panel,
 * the grouped sections of rows, a link, the reasons lists, the interface
 * labels and, when the page is locked, the pin prompt.
 */
data class SupervisorPage(
    val title: String,
    val intro: String?,
    val ofTitle: String?,
    val of: List<String>,
    val sections: List<SupSection>,
    val link: SupLink?,
    val reasons: List<Choice>,
    val labels: Map<String, String>,
    val refusedReasons: List<Choice> = emptyList(),
    val pin: SupPin? = null,
) {
    /** An interface text, the fallback standing in when the label is missing or blank. */
    fun label(key: String, fallback: String): String =
        labels[key]?.takeIf { it.isNotBlank() } ?: fallback

    companion object {
        /**
         * Returns null when the object itself is null, when the key is absent or holds JSON null,
         * or when the value is the empty string. A value of spaces only is kept, because the test
         * is isNotEmpty rather than isNotBlank.
         */
        private fun JSONObject?.str(k: String): String? =
            if (this == null || isNull(k)) null else optString(k).takeIf { it.isNotEmpty() }

        /**
         * Drops blank entries, so ["a", " ", ""] yields ["a"]. Elements that are not strings are
         * converted to text by optString rather than being skipped.
         */
        private fun JSONArray?.strings(): List<String> =
            if (this == null) emptyList() else (0 until length()).map { optString(it) }.filter { it.isNotBlank() }

        /**
         * Skips any element that is not a JSON object and any element for which map returns null.
         * Because of this, a list can come out shorter than its array.
         */
        private fun <T> JSONArray?.list(map: (JSONObject) -> T): List<T> {
            if (this == null) return emptyList()
            return (0 until length()).mapNotNull { optJSONObject(it)?.let(map) }
        }

        /**
         * Copies each key with its value converted to text, following the iteration order of
         * keys(); nested objects or arrays end up as their JSON text.
         */
        private fun JSONObject?.map(): Map<String, String> {
            if (this == null) return emptyMap()
            return keys().asSequence().associateWith { optString(it) }
        }

        /**
         * Absent keys never throw here. Missing numbers become 0, missing flags become false
         * unless a default is given, and missing lists become empty.
         */
        fun parse(o: JSONObject): SupervisorPage {
            // May be null; str and strings both accept a null receiver, so ofTitle becomes null
            // and of becomes empty without a separate branch.
            val of = o.optJSONObject("supervisor_of")
            return SupervisorPage(
                title = o.optString("title"),
                intro = o.str("intro"),
                ofTitle = of.str("title"),
                of = of?.optJSONArray("rows").strings(),
                sections = o.optJSONArray("sections").list { s ->
                    SupSection(
                        key = s.optString("key"),
                        title = s.optString("title"),
                        help = s.str("help"),
                        empty = s.str("empty"),
                        total = s.str("total"),
                        note = s.str("note"),
                        rows = s.optJSONArray("rows").list { r ->
                            val b = r.optJSONObject("badge")
                            // badge and tone both come from the nested "badge" object, so a row
                            // without it gets null for both. canSign defaults to true when the key
                            // is absent. For a paper, uploaded falls back to the accepted flag, so
                            // a paper with accepted true and no "uploaded" key counts as uploaded.
                            // A pin object sent while "locked" is false or missing is ignored.
                            SupRow(
                                id = r.optLong("id"),
                                title = r.optString("title"),
                                lines = r.optJSONArray("lines").strings(),
                                call = r.str("call"),
                                badge = b.str("label"),
                                tone = b.str("tone"),
                                actions = r.optJSONArray("actions").list { a ->
                                    SupAction(
                                        key = a.optString("key"),
                                        label = a.optString("label"),
                                        ask = a.str("ask"),
                                        photo = a.optBoolean("photo"),
                                        reasons = a.optBoolean("reasons"),
                                        reasonList = a.str("reason_list"),
                                    )
                                },
                                papers = r.optJSONArray("papers").list { p ->
                                    SupPaper(
                                        key = p.optString("key"),
                                        label = p.optString("label"),
                                        statusLabel = p.optString("status_label"),
                                        accepted = p.optBoolean("accepted"),
                                        bySupervisor = p.optBoolean("by_supervisor"),
                                        types = p.optJSONArray("types").list { t ->
                                            SupPaperType(t.optLong("id"), t.optString("label"))
                                        },
                                        uploaded = p.optBoolean("uploaded", p.optBoolean("accepted")),
                                    )
                                },
                                contract = r.optJSONObject("contract_photo")?.let { c ->
                                    SupContract(c.optString("label"), c.optBoolean("taken"))
                                },
                                reasonLine = r.str("reason"),
                                canSign = r.optBoolean("can_sign", true),
                                missing = r.optJSONArray("missing").strings(),
                                signNote = r.str("sign_note"),
                                state = r.str("state"),
                            )
                        },
                    )
                },
                link = o.optJSONObject("link")?.let { ln ->
                    SupLink(
                        title = ln.optString("title"),
                        help = ln.str("help"),
                        url = ln.str("url"),
                        shareText = ln.str("share_text"),
                        labels = ln.map(),
                    )
                },
                reasons = o.optJSONArray("reasons").list { r -> Choice(r.optString("key"), r.optString("label")) },
                labels = o.optJSONObject("labels").map(),
                refusedReasons = o.optJSONArray("refused_reasons").list { r ->
                    Choice(r.optString("key"), r.optString("label"))
                },
                // The pin prompt is only read when the page is locked.
                pin = if (o.optBoolean("locked")) o.optJSONObject("pin")?.let { p ->
                    SupPin(
                        state = p.optString("state"),
                        title = p.optString("title"),
                        help = p.str("help"),
                        label = p.optString("label"),
                        confirm = p.optString("confirm"),
                        send = p.optString("send"),
                        waitText = p.str("wait"),
                        forgot = p.str("forgot"),
                        // The contact's name followed by the phone when there
                        // is a name, otherwise the phone alone.
                        contact = p.optJSONObject("contact")?.let { c ->
                            val name = c.str("name")
                            // A name with no phone still keeps the trailing space, so "Sam" gives
                            // "Sam ". With neither a name nor a phone, contact is null.
                            if (name != null) "$name ${c.str("phone").orEmpty()}" else c.str("phone")
                        },
                    )
                } else null,
            )
        }
    }
}
