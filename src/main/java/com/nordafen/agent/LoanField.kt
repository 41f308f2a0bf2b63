package com.nordafen.agent

import org.json.JSONArray

/**
 * One field the customer must fill to start a loan. The server decides which fields a loan needs;
 * the app hard-codes none of them and simply renders each field.
 *
 * Parsed from a `fields` array. Keeping the parse here, not inline in a screen, keeps it testable.
 */
data class LoanField(
    val key: String,             // what the field's value is keyed by
    val type: String,            // text | number | choice | photo
    val label: String,
    val required: Boolean,
    val choices: List<String>,
    val value: String?,          // prefilled value when present
    val masked: Boolean,         // a value is held but hidden behind dots
    val fromRecord: Boolean,     // held from the customer's record
    val max: Int?,               // upper limit for a number field; null when there is none
) {
    val isPhoto get() = type == "photo"
    val isNumber get() = type == "number"

    companion object {
        /** Every entry without a usable key is dropped: it is unfillable, and keeping it would leave a
         *  field on screen that blocks the submit button and can never be answered. */
        fun parse(a: JSONArray?): List<LoanField> {
            // A missing array yields no fields rather than failing.
            if (a == null)
                return emptyList()
            // Entries that are not JSON objects are skipped, not failed on.
            return (0 until a.length())
                .mapNotNull { a.optJSONObject(it) }
                .map { f ->
                    val choices = f.optJSONArray("choices")
                    // A blank type falls back to text, and blank choices are dropped. A max of
                    // zero, below zero or not a number becomes null, which means no limit. A JSON
                    // null or blank value stays null.
                    LoanField(
                        key = f.optString("key"),
                        type = f.optString("type").ifBlank { "text" },
                        label = f.optString("label"),
                        required = f.optBoolean("required"),
                        choices = choices?.let { c -> (0 until c.length()).map { c.optString(it) }.filter { it.isNotBlank() } } ?: emptyList(),
                        value = if (f.isNull("value")) null else f.optString("value").ifBlank { null },
                        masked = f.optBoolean("masked"),
                        fromRecord = f.optBoolean("from_record"),
                        max = if (f.isNull("max")) null else f.optInt("max").takeIf { it > 0 },
                    )
                }
                .filter { it.key.isNotBlank() }
        }
    }
}
