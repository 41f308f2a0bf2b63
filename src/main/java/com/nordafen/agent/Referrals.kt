/*
 * Builds an immutable referral snapshot from a JSON object through parse, which reads every field
 * leniently. Missing keys become empty lists, empty maps or null, and optional texts that are JSON
 * null or blank become null. A shared list helper turns arrays of objects into typed lists for
 * friends, governorates, vehicles and each areas entry. Callers read display text through label,
 * which falls back to a caller default.
 */
package com.nordafen.agent

import org.json.JSONArray
import org.json.JSONObject

data class Referrals(
    val canRefer: Boolean,
    val link: String?,
    val shareText: String?,
    val friends: List<Friend>,
    val governorates: List<Choice>,
    val vehicles: List<Choice>,
    val labels: Map<String, String>,
    val inviteText: String? = null,
    val counts: Map<String, Int> = emptyMap(),
    val countsLabels: Map<String, String> = emptyMap(),
    val moneyReady: String? = null,
    val moneyPaid: String? = null,
    val areas: Map<String, List<Choice>> = emptyMap(),
    val countLine: String? = null,
) {
    /**
     * Blank counts as missing, so labels {"title": " "} with fallback "Invite" returns "Invite".
     */
    fun label(key: String, fallback: String) = labels[key]?.takeIf { it.isNotBlank() } ?: fallback

    companion object {
        /**
         * A null array gives an empty list, but any element that is not an object makes
         * getJSONObject throw, failing the whole parse.
         */
        private fun <T> list(array: JSONArray?, transform: (JSONObject) -> T): List<T> =
            if (array == null) emptyList()
            else List(array.length()) { transform(array.getJSONObject(it)) }

        fun friends(array: JSONArray?): List<Friend> = list(array) {
            // The isNull checks are needed because optString turns JSON null into the text "null".
            // Here those three keys become Kotlin null, while the first four fields keep whatever
            // optString returns.
            Friend(
                it.optString("name"), it.optString("status"), it.optString("status_label"),
                it.optString("since"),
                state = if (it.isNull("state")) null else it.optString("state"),
                stateLabel = if (it.isNull("state_label")) null else it.optString("state_label"),
                amountLabel = if (it.isNull("amount_label")) null else it.optString("amount_label"),
            )
        }

        fun parse(o: JSONObject): Referrals {
            val labels = o.optJSONObject("labels")
            // Optional texts follow one rule: absent, JSON null or blank all give null. Counts
            // that are not numeric read as 0, and moneyPaid is null when money or its paid key is
            // absent or null.
            return Referrals(
                canRefer = o.optBoolean("can_refer"),
                link = o.optString("link").takeIf { !o.isNull("link") && it.isNotBlank() },
                shareText = o.optString("share_text")
                    .takeIf { !o.isNull("share_text") && it.isNotBlank() },
                friends = friends(o.optJSONArray("friends")),
                governorates = list(o.optJSONArray("governorates")) {
                    Choice(it.optString("key"), it.optString("label")) },
                vehicles = list(o.optJSONArray("vehicles")) {
                    Choice(it.optString("key"), it.optString("label")) },
                labels = labels?.let { l -> l.keys().asSequence().associateWith { k -> l.optString(k) } }
                    ?: emptyMap(),
                inviteText = o.optString("invite_text")
                    .takeIf { !o.isNull("invite_text") && it.isNotBlank() },
                counts = o.optJSONObject("counts")?.let { c ->
                    c.keys().asSequence().associateWith { k -> c.optInt(k) } } ?: emptyMap(),
                countsLabels = o.optJSONObject("counts_labels")?.let { c ->
                    c.keys().asSequence().associateWith { k -> c.optString(k) } } ?: emptyMap(),
                moneyReady = o.optJSONObject("money")?.let { m ->
                    m.optString("ready").takeIf { !m.isNull("ready") && it.isNotBlank() } },
                moneyPaid = o.optJSONObject("money")?.takeIf { !it.isNull("paid") }?.let { m ->
                    m.optString("paid").takeIf { it.isNotBlank() } },
                areas = o.optJSONObject("areas")?.let { a -> a.keys().asSequence()
                    .associateWith { k -> list(a.optJSONArray(k)) {
                        // Each areas key maps to its own choice list, and a key whose value is not
                        // an array gets an empty list.
                        Choice(it.optString("key"), it.optString("label")) } } } ?: emptyMap(),
                countLine = o.optString("count_line")
                    .takeIf { !o.isNull("count_line") && it.isNotBlank() },
            )
        }
    }
}
