package com.nordafen.update

import org.json.JSONObject

/**
 * Step names of the update pipeline and the rules for downloading, resuming and verifying an update.
 */
object UpdateSteps {

    /** Step names of the update pipeline. */
    const val OFFERED = "offered"
    const val DOWNLOADING = "downloading"
    const val DOWNLOADED = "downloaded"
    const val SHA_OK = "sha_ok"
    const val INSTALLING = "installing"
    const val INSTALLED = "installed"
    const val FAILED = "failed"
    const val BROWSER = "browser"
    /** Problem text when the checksum of the download did not match. */
    const val CHECKSUM = "checksum mismatch"

    /** Every valid step. */
    val ALL = listOf(
        OFFERED, DOWNLOADING, DOWNLOADED, SHA_OK,
        INSTALLING, INSTALLED, FAILED, BROWSER,
    )

    /** Number of failures after which the browser download is offered. */
    const val BROWSER_AFTER_FAILURES = 2

    /** One update step report. */
    data class Report(
        /** One of the step constants. */
        val step: String,
        val deviceId: String,
        val installed: Int,
        val target: Int,
        /** Error text. */
        val reason: String? = null,
        val freeMb: Long? = null,
        val android: String? = null,
        val model: String? = null,
        val attempt: Int? = null,
    ) {
        fun toJson(): JSONObject {
            // Throws IllegalArgumentException for any step outside ALL, before any JSON is built.
            require(step in ALL) { "unknown update step: $step" }
            return JSONObject()
                .put("step", step)
                .put("device_id", deviceId.take(64))
                .put("v", installed)
                .put("to", target)
                .apply {
                    // Blank text is left out rather than sent empty. Lengths are capped to keep
                    // the report small.
                    if (!reason.isNullOrBlank()) put("reason", reason.take(160))
                    freeMb?.let { put("free_mb", it) }
                    if (!android.isNullOrBlank()) put("android", android.take(20))
                    if (!model.isNullOrBlank()) put("model", model.take(80))
                    attempt?.let { put("attempt", it) }
                }
        }
    }

    /** Backoff between download retries: none for attempt 0 or less, then 5 / 20 / 60 / 120 s, then 5 min. */
    fun backoffMs(attempt: Int): Long = when (attempt) {
        in Int.MIN_VALUE..0 -> 0L
        1 -> 5_000L
        2 -> 20_000L
        3 -> 60_000L
        4 -> 120_000L
        else -> 300_000L
    }

    /** Should another download try follow? At least one try is always allowed. */
    fun mayRetry(triesDone: Int, retries: Int): Boolean = triesDone < retries.coerceAtLeast(1)

    /** Space budget for the APK: three times its size plus 30 MB. */
    fun spaceNeeded(size: Long): Long = size * 3 + 30L * 1024 * 1024

    /** MB still missing for the APK, rounded up — 0 when the APK size is unknown or the space suffices. */
    fun missingMb(size: Long, usableBytes: Long): Long {
        // An unknown size (0 or negative) never blocks the download for lack of space.
        if (size <= 0) return 0L
        val missing = spaceNeeded(size) - usableBytes
        // Rounds up to whole MB. Example: a 10 MB APK needs 60 MB, so with 59.5 MB usable, 0.5 MB
        // is missing and 1 is returned.
        return if (missing <= 0) 0L else (missing + 1024 * 1024 - 1) / (1024 * 1024)
    }

    /** A partial file counts for resuming only from a known total size and never from the whole. */
    fun resumeFrom(partLength: Long, total: Long): Long =
        if (partLength <= 0 || total <= 0 || partLength >= total) 0L else partLength

    /** Range header for appending to a partial file — null when the file holds nothing usable. */
    fun rangeHeader(from: Long): String? =
        if (from <= 0) null else "bytes=$from-"

    /** Possible meanings of an HTTP status during a resume attempt. */
    enum class Resume { CONTINUE, RESTART, FAILED }

    /**
     * Meaning of an HTTP status during a resume attempt:
     *  - 206: the Range applied, the partial file can be continued
     *  - 200: the Range was ignored and a fresh complete download follows
     *  - everything else: the attempt failed
     */
    fun resumeAnswer(code: Int): Resume = when (code) {
        206 -> Resume.CONTINUE
        200 -> Resume.RESTART
        else -> Resume.FAILED
    }

    /**
     * Are the conditions for a "clean retry" given? — exactly once, and only when the checksum
     * mismatched.
     */
    fun cleanRetry(problem: String?, cleanTriesDone: Int): Boolean =
        problem == CHECKSUM && cleanTriesDone < 1

    /**
     * Is the browser download offered? Needs a non-blank URL and at least
     * [BROWSER_AFTER_FAILURES] failures.
     */
    fun browserOffered(failures: Int, browserUrl: String?): Boolean =
        !browserUrl.isNullOrBlank() && failures >= BROWSER_AFTER_FAILURES

    /**
     * Checks a downloaded APK: matching checksum, readable, same package, strictly newer build
     * and signed with the same keys as the installed app.
     * Returns the problem in plain text, or null when everything fits.
     */
    fun verifyProblem(
        shaExpected: String?,
        shaActual: String?,
        archiveRead: Boolean,
        samePackage: Boolean,
        archiveBuild: Long,
        installedBuild: Long,
        installedSigners: Set<String>?,
        archiveSigners: Set<String>,
    ): String? {
        // Checked first and returned as the exact CHECKSUM text, because cleanRetry recognises a
        // checksum mismatch only by equality with that constant. With no expected checksum the
        // comparison is skipped.
        if (shaExpected != null && shaActual != shaExpected) return CHECKSUM
        if (!archiveRead) return "apk unreadable"
        if (!samePackage) return "other package"
        // An equal build is rejected too, so reinstalling the same build never passes.
        if (archiveBuild <= installedBuild) {
            return "not a newer build: $archiveBuild <= $installedBuild"
        }
        // A null set (app unreadable) and an empty set (no key read) give different problem texts,
        // so keep these two checks apart.
        if (installedSigners == null) return "installed app unreadable"
        if (installedSigners.isEmpty()) return "installed key unreadable"
        if (archiveSigners.isEmpty()) return "update key unreadable"
        // Set equality: an archive with extra keys, or with only some of the installed keys,
        // counts as differing.
        if (installedSigners != archiveSigners) return "signing key differs"
        return null
    }
}
