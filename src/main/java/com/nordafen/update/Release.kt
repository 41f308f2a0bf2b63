/*
 * Holds one update offer from the server and parses it from JSON, returning null when the build is
 * not positive or apk_url points outside serverUrl. Callers compare build with the installed build
 * and pick notes by language.
 */
package com.nordafen.update

import org.json.JSONObject

// بيانات الإصدار المُستلَمة من السيرفر
// retries = عدد محاولات التحميل (1-10)، browserUrl = بديل «افتح في المتصفح» (اختياري)
data class Release(
    val build: Int,
    val version: String,
    val forced: Boolean,
    val notesAr: String,
    val notesEn: String,
    val apkUrl: String,
    val sha256: String?,
    val size: Long,
    val graceEndsAt: Long? = null,
    val serverNow: Long? = null,
    val smooth: Boolean = false,
    val linkOk: Boolean = true,
    val retries: Int = 3,           // محاولات التحميل
    val browserUrl: String? = null, // بديل الفتح في المتصفح
) {
    /**
     * Falls back to the other language when the requested notes are blank, so the result is empty
     * only when both are blank.
     */
    fun notes(ar: Boolean): String = if (ar) notesAr.ifBlank { notesEn } else notesEn.ifBlank { notesAr }

    // أحدث إن كان رقم بنائه أعلى من المُثبَّت
    fun isNewerThan(installedBuild: Int): Boolean = build > installedBuild

    companion object {
        fun parse(json: JSONObject?, serverUrl: String): Release? {
            json ?: return null
            val build = json.optInt("build", 0)
            val apk = json.optString("apk_url", "")
            // Requires a positive build and an apk_url starting with serverUrl plus a slash. A
            // missing build defaults to 0 and is rejected, as is an apk_url on another host.
            if (build <= 0 || !apk.startsWith("${serverUrl.trimEnd(*charArrayOf())}/")) return null
            // The hash is lowercased and kept only when it is exactly 64 hex characters. For
            // example, an uppercase 64-character hash is accepted, while a 63-character one
            // becomes null.
            val sha = json.optString("sha256", "").lowercase().takeIf { it.matches(Regex("[0-9a-f]{64}")) }
            // Timestamps stay null when the key is absent or JSON null. Retries is clamped to
            // 1..10, so 25 becomes 10 and 0 becomes 1. Version defaults to the build number as
            // text, and browser_url is kept only under the same server prefix.
            return Release(
                build = build,
                version = json.optString("version", build.toString()),
                forced = json.optBoolean("forced", false),
                notesAr = json.optString("notes_ar", ""),
                notesEn = json.optString("notes_en", ""),
                apkUrl = apk,
                sha256 = sha,
                size = json.optLong("size", 0),
                graceEndsAt = if (json.has("grace_ends_at") && !json.isNull("grace_ends_at")) json.optLong("grace_ends_at") else null,
                serverNow = if (json.has("server_now") && !json.isNull("server_now")) json.optLong("server_now") else null,
                smooth = json.optBoolean("smooth", false),
                linkOk = json.optBoolean("link_ok", true),
                retries = json.optInt("retries", 3).coerceIn(1, 10),
                browserUrl = json.optString("browser_url", "").takeIf { it.startsWith("${serverUrl.trimEnd(*charArrayOf())}/") },
            )
        }
    }
}
