package com.nordafen.agent

import org.json.JSONObject

object Pin {
    const val REQUIRED = "pin_required"
    const val WRONG = "pin_wrong"
    const val SETUP = "pin_setup"
    const val LENGTH = 4

    enum class Mode { NONE, SET, ENTER }

    fun modeOf(answer: Answer): Mode = modeOf(answer.json.optString("error"))

    /** Which kind of PIN box the server is asking for, if any. */
    fun modeOf(error: String?): Mode = when (error) {
        // Both a missing and a rejected PIN reopen the entry box; only a setup request asks for a
        // new PIN.
        REQUIRED, WRONG -> Mode.ENTER
        SETUP -> Mode.SET
        else -> Mode.NONE
    }

    /** The trimmed text with Arabic-Indic digits turned into Latin ones; other characters are kept. */
    fun clean(typed: String): String = buildString {
        for (c in typed.trim()) {
            // Code points 1632 to 1641 are the Arabic-Indic digits, so 1635 becomes '3' by its
            // offset from 1632.
            append(if (c.code in 1632..1641) ('0' + (c.code - 1632)) else c)
        }
    }

    /** What to show in the box while typing: digits only, at most four. */
    fun typing(typed: String): String = clean(typed).filter { it in '0'..'9' }.take(LENGTH)

    /** A PIN is exactly four digits. */
    fun valid(pin: String): Boolean {
        val p = clean(pin)
        return p.length == LENGTH && p.all { it in '0'..'9' }
    }

    /** The set step needs the PIN and its confirmation to match and to be valid. */
    fun canSet(pin: String, again: String): Boolean =
        valid(pin) && clean(pin) == clean(again)

    fun canEnter(pin: String): Boolean = valid(pin)

    fun contactOf(answer: Answer): Contact? = answer.json.optJSONObject("contact")?.let { contactOf(it) }

    fun contactOf(c: JSONObject): Contact? {
        val phone = c.optString("phone")
        // Without a phone there is nothing to contact, so no contact is built.
        if (phone.isEmpty()) return null
        // A literal "null" text counts as no name, just like an empty one.
        val name = c.optString("name").takeIf { it.isNotEmpty() && it != "null" }
        val wa = c.optString("whatsapp").takeIf { it.startsWith("http") }
        return Contact(name, phone, c.optString("call"), wa)
    }
}
