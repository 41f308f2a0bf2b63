/*
 * Turns server JSON into chat models and prepares chat text for display inside right-to-left text.
 * Parsing is layered: page calls messages and limits, messages calls message for each element, and
 * message calls file for an attached object. Missing keys fall back to defaults instead of
 * throwing. merge folds a freshly loaded message list into the one already held. The remaining
 * helpers wrap names and long digit runs in left-to-right isolates and generate random upload ids.
 */
package com.nordafen.chat

import org.json.JSONArray
import org.json.JSONObject

object ChatParse {

    // String field: present and non-empty, else null.
    fun str(o: JSONObject?, k: String): String? =
        if (o == null || o.isNull(k)) null else o.optString(k).takeIf { it.isNotEmpty() }

    /**
     * Returns null for an absent or JSON-null key, so a missing count is not mistaken for 0; a
     * non-numeric value still gives optInt's fallback of 0.
     */
    private fun intOrNull(o: JSONObject, k: String): Int? = if (o.isNull(k) || !o.has(k)) null else o.optInt(k)

    private fun longOrNull(o: JSONObject, k: String): Long? = if (o.isNull(k) || !o.has(k)) null else o.optLong(k)

    /**
     * Empty removed_text, url and thumb_url become null through str, while the other strings stay
     * empty; mime falls back to application/octet-stream only when the key is absent.
     */
    fun file(o: JSONObject): ChatFile = ChatFile(
        id = o.optLong("id"),
        kind = o.optString("kind"),
        name = o.optString("name"),
        extension = o.optString("extension"),
        sizeLabel = o.optString("size_label"),
        typeLabel = o.optString("type_label"),
        duration = intOrNull(o, "duration"),
        width = intOrNull(o, "width"),
        height = intOrNull(o, "height"),
        removed = o.optBoolean("removed"),
        removedText = str(o, "removed_text"),
        url = str(o, "url"),
        thumbUrl = str(o, "thumb_url"),
        mime = o.optString("mime", "application/octet-stream"),
    )

    fun message(o: JSONObject): ChatMsg {
        // The sender object may be absent, giving a null name and user id and false for both photo
        // and da.
        val s = o.optJSONObject("sender")
        return ChatMsg(
            id = o.optLong("id"),
            type = o.optString("type", "text"),
            mine = o.optBoolean("mine"),
            system = str(o, "system"),
            senderName = str(s, "name"),
            senderUserId = s?.let { longOrNull(it, "user_id") },
            senderHasPhoto = s?.optBoolean("photo") ?: false,
            fromDa = s?.optBoolean("da") ?: false,
            body = str(o, "body"),
            deleted = o.optBoolean("deleted"),
            preview = o.optString("preview"),
            at = o.optLong("at"),
            time = o.optString("time"),
            day = str(o, "day"),
            file = o.optJSONObject("file")?.let(::file),
        )
    }

    /**
     * A null array gives an empty list; entries that are not objects are skipped, so the result
     * can be shorter than the array.
     */
    fun messages(a: JSONArray?): List<ChatMsg> {
        if (a == null) return emptyList()
        val out = ArrayList<ChatMsg>(a.length())
        for (i in 0 until a.length()) a.optJSONObject(i)?.let { out.add(message(it)) }
        return out
    }

    /**
     * Without a limits object every field takes ChatLimits' own defaults; otherwise each missing
     * key takes the literal here, e.g. no piece_bytes gives 2097152.
     */
    fun limits(o: JSONObject?): ChatLimits {
        if (o == null) return ChatLimits()
        val ext = o.optJSONArray("extensions")
        return ChatLimits(
            maxFileMb = o.optInt("max_file_mb", 50),
            maxVoiceSeconds = o.optInt("max_voice_seconds", 300),
            maxTextChars = o.optInt("max_text", 4000),
            pieceBytes = o.optInt("piece_bytes", 2 * 1024 * 1024),
            extensions = if (ext == null) emptyList() else (0 until ext.length()).map { ext.optString(it) },
        )
    }

    /**
     * header keeps the entire page object, not only its header fields.
     */
    fun page(o: JSONObject) = ChatPage(
        messages = messages(o.optJSONArray("messages")),
        hasOlder = o.optBoolean("has_older"),
        readUpTo = o.optLong("read_up_to"),
        unread = o.optInt("unread"),
        limits = limits(o.optJSONObject("limits")),
        header = o,
    )

    fun row(o: JSONObject) = ChatRow(
        id = o.optLong("id"),
        type = o.optString("type"),
        title = o.optString("title"),
        subtitle = str(o, "subtitle"),
        da = o.optBoolean("da"),
        leadId = longOrNull(o, "lead_id"),
        photoUrl = str(o, "photo_url"),
        preview = o.optString("preview"),
        previewFrom = str(o, "preview_from"),
        time = o.optString("time"),
        at = o.optLong("at"),
        unread = o.optInt("unread"),
    )

    fun rows(a: JSONArray?): List<ChatRow> {
        if (a == null) return emptyList()
        val out = ArrayList<ChatRow>(a.length())
        for (i in 0 until a.length()) a.optJSONObject(i)?.let { out.add(row(it)) }
        return out
    }

    // Fold a fresh page into what we already hold, deduplicated on id and sorted by id.
    // Pending sends are not keyed by id; they are kept and appended at the end in their existing order.
    fun merge(had: List<ChatMsg>, fresh: List<ChatMsg>): List<ChatMsg> {
        // Insertion order is irrelevant because of the final sort; a fresh message replaces a held
        // one with the same id. Example: held 3, 5 and pending p, fresh 5, 7 gives 3, 5 (fresh),
        // 7, p.
        val byId = LinkedHashMap<Long, ChatMsg>()
        for (m in had.filter { it.pending == null }) byId[m.id] = m
        for (m in fresh) byId[m.id] = m
        return byId.values.sortedBy { it.id } + had.filter { it.pending != null }
    }

    // Wrap in a left-to-right isolate so the name keeps its own order inside RTL text.
    fun ltr(name: String): String = if (name.isEmpty()) name else "\u2066$name\u2069"

    // Number runs with at least 5 digits (3 after a leading "+") are wrapped in a left-to-right isolate.
    private val NUMBER = Regex("""\+?\p{Nd}(?:[\p{Nd} \u00A0\-\u2010-\u2015]*\p{Nd})?""")
    /**
     * The regex lets spaces, no-break spaces, hyphens and dashes join digits into one run.
     * Examples: "+12" stays as is (2 digits, below 3), "+123" is wrapped, "1234" stays as is, "12
     * 345" is wrapped as a single run.
     */
    fun ltrNumbers(text: String): String = text.replace(NUMBER) { m ->
        val digits = m.value.count { it.isDigit() }
        val min = if (m.value.startsWith("+")) 3 else 5
        if (digits >= min) "\u2066${m.value}\u2069" else m.value
    }

    // The whole body prepared for display, line by line, with long number runs isolated.
    fun display(body: String): String = body.split("\n").joinToString("\n") { line ->
        val bare = ltrNumbers(line)
        // Non-blank lines without letters get a right-to-left mark so they follow the RTL direction.
        if (line.isNotBlank() && line.none { it.isLetter() }) "\u200F$bare" else bare
    }

    /**
     * Each of the 24 characters is drawn independently from 36 lowercase letters and digits;
     * coerceIn keeps the index within 0..35.
     */
    fun uploadId(): String {
        val chars = "abcdefghijklmnopqrstuvwxyz0123456789"
        return (1..24).map { chars[(Math.random() * chars.length).toInt().coerceIn(0, chars.length - 1)] }.joinToString("")
    }
}
