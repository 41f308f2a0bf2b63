package com.nordafen.agent

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/**
 * Local settings of the Agent app: token, language, last home screen,
 * last location notification, saved tickets and the device id.
 */
class Store(context: Context) {
    // interview state is kept apart from identity and cleared on sign-out.
    private val interviewPrefs: SharedPreferences =
        context.getSharedPreferences("mashwary_agent_interview", Context.MODE_PRIVATE)

    private val prefs: SharedPreferences =
        context.getSharedPreferences("mashwary_agent", Context.MODE_PRIVATE)

    /**
     * Setting null clears the stored token.
     */
    var token: String?
        get() = prefs.getString("token", null)
        set(v) = prefs.edit().putString("token", v).apply()

    /**
     * Defaults to Arabic until a choice is saved.
     */
    var arabic: Boolean
        get() = prefs.getBoolean("arabic", true)
        set(v) = prefs.edit().putBoolean("arabic", v).apply()

    var home: String?
        get() = prefs.getString("home", null)
        set(v) = prefs.edit().putString("home", v).apply()

    /** when the app last sent a location notification. */
    var locationNotified: Long
        get() = prefs.getLong("location_notified", 0L)
        set(v) = prefs.edit().putLong("location_notified", v).apply()

    /** the saved tickets payload. */
    var tickets: String?
        get() = prefs.getString("tickets", null)
        set(v) = prefs.edit().putString("tickets", v).apply()

    /** Drop leftover office-mode staff credentials, if any. */
    fun forgetOfficeMode() {
        // Writes only when a leftover key exists, so most calls skip the edit.
        if (prefs.contains("staff_token") || prefs.contains("staff_name")) {
            prefs.edit().remove("staff_token").remove("staff_name").apply()
        }
    }

    /** a random device id, made once and kept. */
    val device: String
        get() = prefs.getString("device", null) ?: run {
            // The UUID's 32 hex digits, without dashes, are cut to 16. The result is "da-" plus 16
            // hex characters, 19 in all.
            val id = "da-" + UUID.randomUUID().toString().replace("-", "").take(16)
            prefs.edit().putString("device", id).apply()
            id
        }

    /**
     * Language, device id and locationNotified are kept, so they survive sign-out. Interview state
     * is wiped whole.
     */
    fun signOut() {
        prefs.edit().remove("token").remove("home").remove("tickets").apply()
        interviewPrefs.edit().clear().apply()
    }
}
