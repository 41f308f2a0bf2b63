/*
 * Turns the backend's loans-screen JSON into a LoansInfo, including its LoanRow entries and its
 * apply form from LoanField.parse. Top-level keys hold the flags, texts and limits, "me" holds the
 * agent's identity, "loans" the past requests and "labels" the server wording that label() looks
 * up later. Optional strings go through str, so JSON null and blank both become null, while
 * payCode and wallet become "" on JSON null.
 */
package com.nordafen.agent

import org.json.JSONArray
import org.json.JSONObject

// Everything the in-app loans screen shows, parsed from the backend response.
data class LoansInfo(
    val can: Boolean,
    val blockedText: String?,
    val text: String,
    val name: String,
    val client: String?,
    val hub: String?,
    val area: String?,
    val payCode: String,
    val wallet: String,
    val workDays: Int,
    val minWorkDays: Int,
    val maxAmount: Int,
    val loans: List<LoanRow>,
    val labels: Map<String, String>,
    val form: List<LoanField> = emptyList(),   // the apply form
) {
    // A label from the server's label set, with a local fallback.
    // Blank labels are treated as absent so the fallback is used.
    fun label(key: String, fallback: String): String = labels[key]?.takeIf { it.isNotBlank() } ?: fallback

    companion object {
        // JSON null and blank values both read as null.
        private fun str(o: JSONObject, k: String): String? = when {
            // Checked first because optString would turn a JSON null into the text "null", which
            // is not blank and would survive takeIf.
            o.isNull(k) -> null
            else -> o.optString(k).takeIf { it.isNotBlank() }
        }

        /**
         * Missing keys never fail here: absent objects and arrays become empty, numbers fall back
         * to 0 and "can" to false.
         */
        fun parse(o: JSONObject): LoansInfo {
            // A missing "me" leaves name as "" and client, hub and area as null.
            val me = o.optJSONObject("me") ?: JSONObject()
            // Label values are kept as sent, blanks included; label() skips blank ones in favour
            // of its fallback.
            val labelsObj = o.optJSONObject("labels")
            // Entries that are not objects are dropped by mapNotNull, so [{...}, 5] yields a
            // single LoanRow.
            val loansArr = o.optJSONArray("loans") ?: JSONArray()
            return LoansInfo(
                can = o.optBoolean("can", false),
                blockedText = str(o, "blocked_text"),
                text = o.optString("text"),
                name = me.optString("name"),
                client = str(me, "client"),
                hub = str(me, "hub"),
                area = str(me, "area"),
                payCode = if (o.isNull("pay_code")) "" else o.optString("pay_code"),
                wallet = if (o.isNull("wallet")) "" else o.optString("wallet"),
                workDays = o.optInt("work_days", 0),
                minWorkDays = o.optInt("min_work_days", 0),
                maxAmount = o.optInt("max_amount", 0),
                loans = (0 until loansArr.length()).mapNotNull { loansArr.optJSONObject(it) }
                    .map { row ->
                        LoanRow(
                            row.optLong("id", 0L),
                            row.optString("state"),
                            row.optString("state_label"),
                            row.optInt("asked", 0),
                            if (row.isNull("approved")) null else row.optInt("approved", 0),
                            row.optString("date"),
                            str(row, "reason"),
                            str(row, "paid_on"),
                            str(row, "transfer_ref"),
                        )
                    },
                labels = labelsObj?.keys()?.asSequence()
                    ?.associateWith { labelsObj.optString(it) } ?: emptyMap(),
                form = LoanField.parse(o.optJSONArray("form")),
            )
        }
    }
}
