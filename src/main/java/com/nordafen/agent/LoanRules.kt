package com.nordafen.agent

import android.content.Context
import android.net.Uri
import java.io.File

/** The rules behind the loan flow: is the form ready, which values, which answers are sent. */
object LoanRules {
    /** The amount typed, as a whole number — null for anything that is not a positive whole number. */
    fun amount(text: String): Int? = text.trim().toIntOrNull()
        ?.takeIf { it > 0 }

    /** Ready = a positive amount, a non-blank pay code, a wallet with at least 8 digits, and the
     *  amount within the limit (a limit of 0 or less means none). */
    fun ready(payCode: String, wallet: String, amount: String, max: Int): Boolean {
        val a = amount(amount)
        // Only digits count, so separators pass: 0912-345-67 has 9 digits.
        val hasWallet = wallet.count { it.isDigit() } >= 8

        return a != null
                && payCode.isNotBlank()
                && hasWallet
                && (max <= 0 || a <= max)
    }

    /** The values the form opens with: each field's typed value if there is one, else its
     *  prefilled value. Photo slots are not text. */
    fun startValues(form: List<LoanField>, typed: Map<String, String>): Map<String, String> =
        form.filter { !it.isPhoto }.associate { it.key to (typed[it.key] ?: it.value.orEmpty()) }

    /** Complete AND valid: what is missing — or over the cap — keeps the button disabled. */
    fun formReady(
        form: List<LoanField>, values: Map<String, String>, photos: Set<String>
    ): Boolean = form.all { f ->
        val v = values[f.key]?.trim().orEmpty()
        // Order matters: photos are judged by the photo set, and an empty value only by required,
        // so a blank optional field passes before any format check.
        when {
            f.isPhoto -> !f.required || f.key in photos
            v.isEmpty() -> !f.required
            f.type == "choice" -> v in f.choices
            // With a cap the value must parse as a positive Int within it: cap 500 takes 500 but
            // not 501, 0 or dots.
            f.isNumber && f.max != null -> amount(v)?.let { it <= f.max } ?: false
            f.isNumber -> v.all { it.isDigit() || it == '•' } // dots are a value held from before
            else -> true
        }
    }

    /** What a changed field shows. A masked field whose old value holds dots becomes blank.
     *  Numbers keep digits only, up to 30; everything else is capped at 200 characters. */
    fun typed(f: LoanField, old: String, typed: String): String = when {
        // Any edit to a dotted value clears it whole, so the hidden value is retyped, never mixed
        // with dots.
        f.masked && old.contains('•') -> ""
        // Non-digits are dropped: 12a3 becomes 123.
        f.isNumber -> typed.filter { it.isDigit() }.take(30)
        else -> typed.take(200)
    }

    /** What is submitted as the answers: every non-photo field that has a non-blank value, trimmed. */
    fun answers(
        form: List<LoanField>, values: Map<String, String>
    ): Map<String, String> = form.filter { !it.isPhoto }.mapNotNull { f ->
        val v = values[f.key]?.takeIf { it.trim().isNotEmpty() }
        if (v == null) null else f.key to v.trim()
    }.toMap()

    /** Copies the content at [uri] into a new capture file and returns it, or null if it cannot be
     *  opened or the copy fails. */
    fun copyOf(c: Context, uri: Uri): File? = try {
        val f = Photos.newCapture(c)
        c.contentResolver.openInputStream(uri)?.use { i -> f.outputStream().use { i.copyTo(it) } }?.let { f }
    } catch (e: Exception) { null }
}
