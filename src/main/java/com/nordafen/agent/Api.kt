/*
 * Gathers every request the agent app sends under one server prefix. Public methods shape each
 * body by dropping blank fields, trimming values, passing PINs through Pin.clean and formatting
 * numbers with the root locale. They then hand off to one of two private senders: call() for JSON
 * or bodiless requests, and multipart() for form uploads with photos. openTicket builds its own
 * multipart request inline. Every path returns an Answer pairing the HTTP status with a parsed
 * JSON object, and a 426 status also triggers Updates.required(). The object keeps no state
 * between calls, and each call blocks until a reply or timeout, so it must run off the main
 * thread.
 */
package com.nordafen.agent

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

/** Calls to the endpoints under /api/da/v1. An Answer with code 0 means the device could not
 *  reach the server. Plain JSON over HttpURLConnection; `version` rides along with login and
 *  register. */
object Api {
    /**
     * Joined between the fixed host and each method's path, so me() requests BASE followed by
     * "/me".
     */
    private const val BASE = "/api/da/v1"

    /** Whether the active network offers internet. This checks the radio, not the site. */
    fun online(c: Context): Boolean {
        // A missing service, or no active network (which yields null capabilities), counts as
        // offline instead of throwing.
        val cm = c.getSystemService(ConnectivityManager::class.java) ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    // The pin is sent only when the agent typed one, always through Pin.clean().
    fun login(mobile: String, device: String, arabic: Boolean,
              pin: String? = null, pinConfirm: String? = null): Answer {
        // Platform and app version are fixed values, and the request goes out with no bearer
        // token.
        val body = JSONObject().put("mobile", mobile).put("device", device)
            .put("platform", "android")
            .put("version", "1.0.363")
        // The check is isNullOrEmpty, so a PIN of only spaces still reaches Pin.clean and is sent;
        // only null or "" leaves the key out.
        if (!pin.isNullOrEmpty()) body.put("pin", Pin.clean(pin))
        if (!pinConfirm.isNullOrEmpty()) body.put("pin_confirm", Pin.clean(pinConfirm))
        return call("POST", "/login", body, token = null, arabic)
    }

    // ── Self-booking ───────────────────────────────────────────────────────────

    fun me(token: String, arabic: Boolean): Answer =
        call("GET", "/me", null, token, arabic)

    /**
     * Sends an empty JSON object rather than null, so call() still writes a body: the two bytes
     * "{}" with a declared length.
     */
    fun interviewContinue(token: String, arabic: Boolean): Answer =
        call("POST", "/interview/continue", JSONObject(), token, arabic)

    fun selfPlace(token: String, arabic: Boolean): Answer =
        call("GET", "/self-booking/place", null, token, arabic)

    /** Blank fields are omitted; the rest are sent trimmed. */
    fun selfSavePlace(token: String, fields: Map<String, String>, arabic: Boolean): Answer {
        val body = JSONObject()
        // Blank means empty or whitespace only, so {"a":" x ","b":"  "} is sent as {"a":"x"}.
        for ((k, v) in fields) if (v.isNotBlank()) body.put(k, v.trim())
        return call("POST", "/self-booking/place", body, token, arabic)
    }

    fun selfOffers(token: String, arabic: Boolean): Answer =
        call("GET", "/self-booking/offers", null, token, arabic)

    /**
     * needId goes out as a JSON number, not a string.
     */
    fun selfPick(token: String, needId: Long, arabic: Boolean): Answer =
        call("POST", "/self-booking/offer", JSONObject().put("need", needId), token, arabic)

    fun selfInterest(token: String, arabic: Boolean): Answer =
        call("POST", "/self-booking/interest", JSONObject(), token, arabic)

    fun selfDays(token: String, arabic: Boolean): Answer =
        call("GET", "/self-booking/days", null, token, arabic)

    fun selfBook(token: String, date: String, window: String, arabic: Boolean): Answer =
        call("POST", "/self-booking/book", JSONObject().put("date", date).put("window", window), token, arabic)

    /**
     * Sent without a token, like register, workingForm and working.
     */
    fun applyForm(arabic: Boolean): Answer =
        call("GET", "/apply-form", null, token = null, arabic)

    /** Blank fields are omitted; the rest are sent as typed, untrimmed. */
    fun register(fields: Map<String, String>, device: String, arabic: Boolean): Answer {
        val body = JSONObject()
        for ((k, v) in fields) if (v.isNotBlank()) body.put(k, v)
        // These keys are put after the loop, so a field named device, platform or version is
        // overwritten by these values.
        body.put("device", device).put("platform", "android").put("version", "1.0.363")
        return call("POST", "/register", body, token = null, arabic)
    }

    fun workingForm(arabic: Boolean): Answer = call("GET", "/working-form", null, token = null, arabic)

    fun working(fields: Map<String, String>, arabic: Boolean): Answer {
        val body = JSONObject()
        for ((k, v) in fields) if (v.isNotBlank()) body.put(k, v.trim())
        // Blank fields are dropped and the rest trimmed, as in selfSavePlace, but the request
        // carries no token.
        return call("POST", "/working", body, token = null, arabic)
    }

    /**
     * The name is trimmed but is sent even when it ends up empty.
     */
    fun name(token: String, name: String, arabic: Boolean): Answer =
        call("POST", "/name", JSONObject().put("name", name.trim()), token, arabic)

    fun workDay(token: String, answer: String, arabic: Boolean): Answer =
        call("POST", "/work-day", JSONObject().put("answer", answer), token, arabic)

    fun tickets(token: String, arabic: Boolean): Answer =
        call("GET", "/tickets", null, token, arabic)

    /** Opens a ticket as multipart form data; a blank text is left out. */
    fun openTicket(token: String, key: String, typeId: Int, text: String?, arabic: Boolean): Answer {
        // A fixed prefix plus a dashless random UUID, so the boundary is new for each request.
        val boundary = "northwind" + java.util.UUID.randomUUID().toString().replace("-", "")
        val body = java.io.ByteArrayOutputStream()
        fun field(name: String, value: String) {
            body.write("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n".toByteArray())
        }
        field("key", key)
        // The root locale keeps the digits ASCII whatever the device locale is; the type id
        // travels as form text here, while problem() sends it as a JSON number.
        field("type", String.format(Locale.ROOT, "%d", typeId))
        // Trimming happens after the blank check, so "  hi " is sent as "hi" and "   " is left
        // out.
        if (!text.isNullOrBlank()) field("text", text.trim())
        body.write("--$boundary--\r\n".toByteArray())
        // The whole body is built in memory first so its exact byte count can be declared for
        // fixed-length streaming.
        val bytes = body.toByteArray()

        return try {
            val conn = (URL("https://northwind.example$BASE/tickets").openConnection() as HttpURLConnection)
            try {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 15000
                // The read timeout is 60 s, twice call()'s 30 s, which leaves room for the server
                // to process an upload.
                conn.readTimeout = 60000
                conn.useCaches = false
                conn.setFixedLengthStreamingMode(bytes.size)
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.setRequestProperty("Accept", "application/json")
                conn.setRequestProperty("X-Locale", if (arabic) "ar" else "en")
                conn.setRequestProperty("User-Agent", "NorthwindAgent/1.0.363")
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                // use() closes the output stream once the bytes are written, before responseCode
                // asks for the reply.
                conn.outputStream.use { it.write(bytes) }
                // Blocks until the status line arrives; a failed connection or transfer throws
                // IOException, which the outer catch turns into code 0.
                val code = conn.responseCode
                // The update hook fires, but the reply is still read and returned, so the caller
                // also sees code 426.
                if (code == 426) com.nordafen.update.Updates.required()
                // Statuses of 400 and above put the body on errorStream. Either stream can be
                // null, and orEmpty() then yields "", which JSONObject rejects.
                val raw = (if (code >= 400) conn.errorStream else conn.inputStream)
                    ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                // Any unparseable reply, such as an HTML page or a top-level array, becomes an
                // empty object, so callers always get a non-null JSONObject.
                Answer(code, try { JSONObject(raw) } catch (_: Exception) { JSONObject() })
            } finally { conn.disconnect() }
        } catch (_: IOException) {
            // Only IOException is mapped here; any other exception propagates to the caller.
            Answer(0, JSONObject())
        }
    }

    /** Coordinates go as strings with 7 decimals, the accuracy (when known) with 1.
     *  `taken_at` is the instant the fix was taken. */
    fun homeLocation(token: String, fix: Fix, takenAt: Long, arabic: Boolean): Answer {
        // The root locale keeps '.' as the decimal point, so a latitude of 30.04441962 is sent as
        // "30.0444196". takenAt goes out as a number, unchanged.
        val body = JSONObject()
            .put("lat", String.format(Locale.ROOT, "%.7f", fix.lat))
            .put("lng", String.format(Locale.ROOT, "%.7f", fix.lng))
            .put("taken_at", takenAt)
        if (fix.accuracy != null)
            // For example, an accuracy of 12.34 is sent as "12.3"; a null accuracy leaves the key
            // out.
            body.put("accuracy", String.format(Locale.ROOT, "%.1f", fix.accuracy))
        return call("POST", "/home-location", body, token, arabic)
    }

    /**
     * Carries an empty JSON body, like the other action-only posts.
     */
    fun homeLater(token: String, arabic: Boolean): Answer =
        call("POST", "/home-location/later", JSONObject(), token, arabic)

    /** A batch of location points; always sent with the Arabic locale. */
    fun locations(token: String, points: org.json.JSONArray): Answer =
        call("POST", "/locations", JSONObject().put("points", points), token, true)

    fun monitoringNotice(token: String, arabic: Boolean): Answer =
        call("POST", "/monitoring/notice", JSONObject(), token, arabic)

    /** `note` rides along only when it is not blank. */
    fun problem(token: String, key: String, typeId: Int, note: String?, arabic: Boolean): Answer {
        // typeId is a JSON number here, while openTicket sends it as form text.
        val body = JSONObject().put("key", key).put("type", typeId)
        if (!note.isNullOrBlank()) body.put("note", note.trim())
        return call("POST", "/problem", body, token, arabic)
    }

    fun referrals(token: String, arabic: Boolean): Answer =
        call("GET", "/referrals", null, token, arabic)

    fun loans(token: String, arabic: Boolean): Answer =
        call("GET", "/loans", null, token, arabic)

    /** A loan request: the trimmed pay code, wallet and amount plus an optional screenshot. */
    fun loanAsk(token: String, payCode: String, wallet: String, amount: String, photo: File?, arabic: Boolean): Answer =
        multipart("/loans", key = null, photo = photo, fileName = "screenshot.jpg",
            token = token, arabic = arabic,
            fields = mapOf("pay_code" to payCode.trim(), "wallet" to wallet.trim(), "amount" to amount.trim()))

    /** Submits a filled loan form. The answers ride as `answers[<field key>]` and each proof as
     *  `photos[<field key>]`. */
    fun loanAskForm(
        token: String, answers: Map<String, String>, photos: Map<String, File>, arabic: Boolean,
    ): Answer {
        val named = LinkedHashMap<String, String>(answers.size)
        // An answer under key "iban" becomes the form field "answers[iban]". LinkedHashMap keeps
        // the iteration order of answers, and mapValues preserves that order, so the parts go out
        // in the same order.
        for ((key, value) in answers) named["answers[$key]"] = value
        // The single photo is null, so fileName is unused here; each entry in photos becomes a
        // part named photos[key] with the file name key.jpg.
        return multipart("/loans", key = null, photo = null, fileName = "photo.jpg",
            token = token, arabic = arabic, fields = named.mapValues { it.value.trim() }, photos = photos)
    }

    /**
     * from and to are inserted into the query string exactly as given.
     */
    fun numbers(token: String, from: String, to: String, arabic: Boolean): Answer =
        call("GET", "/numbers?from=$from&to=$to", null, token, arabic)

    fun refer(token: String, fields: Map<String, String>, arabic: Boolean): Answer {
        val body = JSONObject()
        for ((k, v) in fields) if (v.isNotBlank()) body.put(k, v.trim())
        return call("POST", "/referrals", body, token, arabic)
    }

    /**
     * A Long's string form does not depend on the locale, so this path can use a template where
     * others use String.format with the root locale.
     */
    fun announcementRead(token: String, id: Long, arabic: Boolean): Answer =
        call("POST", "/announcements/$id/read", JSONObject(), token, arabic)

    fun supervisor(token: String, arabic: Boolean): Answer =
        call("GET", "/supervisor", null, token, arabic)

    /** `note` rides along only when it is not blank. */
    fun supervisorNotSigned(
        token: String, leadId: Long, key: String, reason: String, note: String?, arabic: Boolean
    ): Answer {
        val body = JSONObject().put("key", key).put("reason", reason)
        if (!note.isNullOrBlank()) body.put("note", note.trim())
        // Formatting with the root locale keeps the lead id in ASCII digits inside the path.
        return call("POST", String.format(Locale.ROOT, "/supervisor/%d/not-signed", leadId), body, token, arabic)
    }

    /** Interview steps that carry nothing but the key, posted to the given path. */
    fun supervisorInterview(token: String, path: String, key: String, arabic: Boolean): Answer =
        call("POST", path, JSONObject().put("key", key), token, arabic)

    /** `note` rides along only when it is not blank. */
    fun supervisorRefused(
        token: String, leadId: Long, key: String, reason: String, note: String?, arabic: Boolean
    ): Answer {
        val body = JSONObject().put("key", key).put("reason", reason)
        if (!note.isNullOrBlank()) body.put("note", note.trim())
        return call("POST", String.format(Locale.ROOT, "/supervisor/interviews/%d/refused", leadId), body, token, arabic)
    }

    /**
     * If the photo file does not exist, multipart() skips it and the request carries only the key.
     */
    fun supervisorPaper(
        token: String, leadId: Long, requirementId: Long, key: String, photo: File,
        arabic: Boolean,
    ): Answer =
        multipart(
            String.format(Locale.ROOT, "/supervisor/interviews/%d/papers/%d", leadId, requirementId),
            key = key, photo = photo, fileName = "paper.jpg", token = token, arabic = arabic,
        )

    /**
     * No key is sent; only the contract photo, when its file exists.
     */
    fun supervisorContractPhoto(token: String, leadId: Long, photo: File, arabic: Boolean): Answer =
        multipart(
            String.format(Locale.ROOT, "/supervisor/interviews/%d/contract-photo", leadId),
            key = null, photo = photo, fileName = "contract.jpg", token = token, arabic = arabic,
        )

    /**
     * Arguments are passed by position: key, photo, then the file name. A null photo sends the key
     * alone.
     */
    fun supervisorConfirm(
        token: String, leadId: Long, key: String, photo: File?, arabic: Boolean
    ): Answer =
        multipart(String.format(Locale.ROOT, "/supervisor/%d/confirm", leadId), key, photo, "contract.jpg", token, arabic)

    /** PIN set/change; the confirmation is sent only when given. */
    fun supervisorPin(token: String, pin: String, confirm: String?, arabic: Boolean): Answer {
        // The PIN is always cleaned and sent. The confirmation key here is "confirm", where login
        // uses "pin_confirm".
        val body = JSONObject().put("pin", Pin.clean(pin))
        if (!confirm.isNullOrEmpty()) body.put("confirm", Pin.clean(confirm))
        return call("POST", "/supervisor/pin", body, token, arabic)
    }

    /**
     * Logout always asks for Arabic replies, whatever the app's language.
     */
    fun logout(token: String): Answer =
        call("POST", "/logout", JSONObject(), token, arabic = true)

    /** The name-change request: the corrected name plus a photo of the ID. */
    fun nameFix(token: String, name: String, photo: File?, arabic: Boolean): Answer =
        multipart("/name-fix", key = null, photo = photo, fileName = "id.jpg",
            token = token, arabic = arabic, fields = mapOf("name" to name.trim()))

    /** Multipart sibling of call(): text fields, the optional key, one optional photo and any
     *  named photos, all posted in one request. */
    private fun multipart(
        path: String, key: String?, photo: File?, fileName: String, token: String, arabic: Boolean,
        fields: Map<String, String> = emptyMap(), photos: Map<String, File> = emptyMap(),
    ): Answer {
        // Parts are written in a fixed order: text fields, then the key, then the single photo,
        // then the named photos, then the closing delimiter.
        val boundary = "northwind" + java.util.UUID.randomUUID().toString().replace("-", "")
        val body = java.io.ByteArrayOutputStream()
        fun field(name: String, value: String) {
            body.write("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n".toByteArray())
        }
        for ((name, value) in fields) field(name, value)
        if (key != null) field("key", key)
        // A file that has disappeared is dropped silently and the request is still sent without
        // it.
        if (photo != null && photo.exists()) {
            body.write(
                ("--$boundary\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"$fileName\"\r\n" +
                    "Content-Type: image/jpeg\r\n\r\n").toByteArray()
            )
            // The whole image is read into memory, so the body holds every attached file at once.
            body.write(photo.readBytes())
            body.write("\r\n".toByteArray())
        }
        // Each named photo rides as its own `photos[<name>]` part; missing files are skipped.
        for ((name, file) in photos) {
            if (!file.exists()) continue
            body.write(
                ("--$boundary\r\nContent-Disposition: form-data; name=\"photos[$name]\"; " +
                    "filename=\"$name.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").toByteArray()
            )
            body.write(file.readBytes())
            body.write("\r\n".toByteArray())
        }
        // The trailing "--" after the boundary marks the end of the multipart body.
        body.write("--$boundary--\r\n".toByteArray())
        val bytes = body.toByteArray()

        return try {
            // The path is appended to BASE. Unlike call(), this always sends the Authorization
            // header, because token is non-null.
            val conn = (URL("https://northwind.example$BASE$path").openConnection() as HttpURLConnection)
            try {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 15000
                conn.readTimeout = 60000
                conn.useCaches = false
                conn.setFixedLengthStreamingMode(bytes.size)
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.setRequestProperty("Accept", "application/json")
                conn.setRequestProperty("X-Locale", if (arabic) "ar" else "en")
                conn.setRequestProperty("User-Agent", "NorthwindAgent/1.0.363")
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                conn.outputStream.use { it.write(bytes) }
                val code = conn.responseCode
                if (code == 426) com.nordafen.update.Updates.required()
                val raw = (if (code >= 400) conn.errorStream else conn.inputStream)
                    ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                Answer(code, try { JSONObject(raw) } catch (_: Exception) { JSONObject() })
            } finally { conn.disconnect() }
        } catch (_: IOException) {
            Answer(0, JSONObject())
        }
    }

    /**
     * Runs every JSON or bodiless request. With a null body nothing is written and no Content-Type
     * is set, so GET requests carry only headers.
     */
    private fun call(method: String, path: String, body: JSONObject?, token: String?, arabic: Boolean): Answer {
        return try {
            val conn = (URL("https://northwind.example$BASE$path").openConnection() as HttpURLConnection)
            try {
                conn.requestMethod = method
                conn.connectTimeout = 15000
                // Plain JSON calls get 30 s to read, half of what uploads get.
                conn.readTimeout = 30000
                conn.useCaches = false
                conn.setRequestProperty("Accept", "application/json")
                conn.setRequestProperty("X-Locale", if (arabic) "ar" else "en")
                conn.setRequestProperty("User-Agent", "NorthwindAgent/1.0.363")
                // A null token means no Authorization header, which is how the sign-in and sign-up
                // calls are sent.
                if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    // Declared length, so the body is not sent chunked.
                    val bytes = body.toString().toByteArray(Charsets.UTF_8)
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    conn.setFixedLengthStreamingMode(bytes.size)
                    conn.outputStream.use { it.write(bytes) }
                }
                val code = conn.responseCode
                // 426: the server asks for an update
                if (code == 426) com.nordafen.update.Updates.required()
                // Shares the status handling of the multipart senders: error statuses read
                // errorStream, and an empty or non-JSON reply yields an empty object.
                val raw = (if (code >= 400) conn.errorStream else conn.inputStream)
                    ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                Answer(code, try { JSONObject(raw) } catch (_: Exception) { JSONObject() })
            } finally {
                conn.disconnect()
            }
        } catch (_: IOException) {
            // No connection or a failed transfer
            Answer(0, JSONObject())
        }
    }
}
