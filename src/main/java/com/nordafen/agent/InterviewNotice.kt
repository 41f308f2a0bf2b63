package com.nordafen.agent

import android.content.Context

/**
 * Tells the applicant when the hiring officer sets (or moves) the interview, and when its
 * location arrives. The last seen interview is kept in the interview preferences, which sign-out
 * clears.
 */
object InterviewNotice {
    private const val PREFS = "mashwary_agent_interview"
    private const val CHANNEL = "interview"
    private const val SET_ID = 7201
    private const val LOCATION_ID = 7202

    // The day and start identify an interview; the labels change with the language.
    private fun key(home: Home?): String = home?.interview?.let { "${it.date}|${it.startsAt}" } ?: ""

    private fun located(home: Home?): Boolean = home?.interview?.locationSentAt != null

    /** Takes [home]'s interview as already known, so signing in notifies nothing. */
    fun reset(context: Context, home: Home?) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("interview", key(home)).putBoolean("located", located(home)).apply()
    }

    /**
     * Notifies a new or changed interview and a newly sent location, then remembers them. With
     * nothing remembered yet it only remembers.
     */
    internal fun check(context: Context, home: Home) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!prefs.contains("interview")) return reset(context, home)
        val tx = Tx(Store(context).arabic)
        val iv = home.interview
        if (iv != null && key(home) != prefs.getString("interview", "")) {
            Reminders.post(context, CHANNEL, tx.interviewChannel, SET_ID, tx.interviewSetTitle,
                tx.interviewSetBody(iv.dayName, iv.dateLabel, iv.windowLabel))
        }
        if (located(home) && !prefs.getBoolean("located", false)) {
            Reminders.post(context, CHANNEL, tx.interviewChannel, LOCATION_ID, tx.locationArrived, tx.locationArrivedText)
        }
        reset(context, home)
    }
}
