package com.nordafen.agent

import java.util.Locale

/** One supervisor action as the server describes it. */
data class SupAction(val key: String, val label: String, val ask: String?, val photo: Boolean, val reasons: Boolean, val reasonList: String? = null) {
    /** The primary actions; everything else renders subdued. */
    val main: Boolean get() = key == "confirm" || key == "interview_signed"

    /**
     * Locale.ROOT keeps the %d digits ASCII under an Arabic default locale. Only the signed and
     * no-show verdicts map to a path, so "interview_refused" gets null.
     */
    companion object {
        /** The action keys the app recognises. */
        val KNOWN = setOf("confirm", "not_signed", "interview_signed", "interview_no_show", "interview_refused")
        /** The server path for an interview verdict key, or null for any other key. */
        fun interviewPath(leadId: Long, key: String): String? = when (key) {
            "interview_signed" -> "/supervisor/interviews/%d/signed".format(Locale.ROOT, leadId)
            "interview_no_show" -> "/supervisor/interviews/%d/no-show".format(Locale.ROOT, leadId)
            else -> null
        }
    }
}
