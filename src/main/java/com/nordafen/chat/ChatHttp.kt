/*
 * Wraps HttpURLConnection for a chat backend and exposes four calls: a JSON GET, a JSON POST, a
 * multipart chunk upload and a raw byte download. Each call runs on Dispatchers.IO and goes
 * through open, which checks connectivity and sets timeouts and headers. The bearer token and
 * locale are fetched again for every request. Failures reach callers only as thrown ChatError
 * values: fail builds them from non-2xx responses, and IOExceptions become offline errors. JSON
 * responses are parsed by answer.
 */
package com.nordafen.chat

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// The single HTTP layer of the conversation module: the bearer token and locale
// are read at the moment of each request; a network failure is a thrown
// [ChatError], never a null body; a 401 tells the host the session is gone.
class ChatHttp(
    private val context: Context,
    internal val base: String,
    private val token: () -> String?,
    private val locale: () -> String,
    private val userAgent: String,
    private val onSignedOut: () -> Unit = {},
) {
    // A `GET` with an optional query, and a `POST` with a JSON body (empty by default).
    suspend fun get(path: String, query: Map<String, Any?> = emptyMap()): JSONObject =
        json("GET", path + qs(query), null)

    suspend fun post(path: String, body: JSONObject = JSONObject()): JSONObject =
        json("POST", path, body)

    private fun qs(query: Map<String, Any?>): String {
        // Null and empty-string values are dropped and only values are URL-encoded, not keys;
        // {"page" to 2, "q" to null, "tag" to ""} gives "?page=2".
        val pairs = query.filterValues { it != null && "$it".isNotEmpty() }
            .map { "${it.key}=${URLEncoder.encode("${it.value}", "UTF-8")}" }
        return if (pairs.isEmpty()) "" else "?" + pairs.joinToString("&")
    }

    private fun online(): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
            // With no connectivity service the device is assumed online, so requests are still
            // tried.
            as? ConnectivityManager ?: return true
        // A null active network has no capabilities, which counts as offline.
        val caps = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun open(url: String): HttpURLConnection {
        // A known-offline device does not try the backend at all.
        if (!online()) throw ChatError(offline = true, message = "offline")

        return try {
            // MalformedURLException is an IOException, so a bad URL also surfaces as an offline
            // ChatError.
            val target = URL(url)
            (target.openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 60_000
                useCaches = false
                // The bearer token only goes to the backend's own origin.
                if (sameOrigin(target)) {
                    // The lambda is called per request, so a refreshed or cleared token takes
                    // effect at once; a null token sends no header.
                    token()?.let { setRequestProperty("Authorization", "Bearer $it") }
                }
                setRequestProperty("X-Locale", locale())
                setRequestProperty("User-Agent", userAgent)
            }
        } catch (e: IOException) { throw ChatError(offline = true, message = "offline") }
    }

    private fun sameOrigin(target: URL): Boolean {
        // If base itself cannot be parsed, nothing counts as same-origin and no token is sent.
        val home = try { URL(base) } catch (e: IOException) { return false }
        fun port(u: URL) = if (u.port == -1) u.defaultPort else u.port
        return target.protocol.equals(home.protocol, ignoreCase = true) &&
            target.host.equals(home.host, ignoreCase = true) &&
            port(target) == port(home)
    }

    private suspend fun json(method: String, path: String, body: JSONObject?): JSONObject =
        withContext(Dispatchers.IO) {
            val connection = open("$base$path")
            try {
                connection.requestMethod = method
                connection.setRequestProperty("Accept", "application/json")
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // Writing the body before answer reads responseCode is required, because
                    // reading the response commits the request.
                    connection.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                connection.answer()
            } catch (e: IOException) { throw ChatError(offline = true, message = "offline") }
            finally { connection.disconnect() }
        }

    // Uploads one piece as a `multipart/form-data` body: the fields, then the chunk.
    suspend fun piece(
        path: String,
        fields: Map<String, String>,
        chunk: ByteArray,
        fileName: String,
    ): JSONObject = withContext(Dispatchers.IO) {
        // The boundary is built from nanoTime to make a clash with bytes inside the chunk
        // unlikely.
        val boundary = "----mashwary${System.nanoTime()}"
        val out = ByteArrayOutputStream()
        fun line(s: String) { out.write("$s\r\n".toByteArray()) }
        fields.forEach { (name, value) ->
            line("--$boundary")
            line("Content-Disposition: form-data; name=\"$name\"")
            line("")
            line(value)
        }
        line("--$boundary")
        // Quotes are stripped so a file name cannot end the quoted filename parameter early.
        line("Content-Disposition: form-data; name=\"chunk\"; filename=\"${fileName.replace("\"", "")}\"")
        line("Content-Type: application/octet-stream")
        line("")
        out.write(chunk)
        line("")
        line("--$boundary--")
        // The whole body is built in memory first so its exact length is known for fixed-length
        // streaming below.
        val payload = out.toByteArray()

        val connection = open("$base$path")
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            // A declared length makes the connection stream the payload as-is, without chunked
            // transfer encoding.
            connection.setFixedLengthStreamingMode(payload.size)
            connection.outputStream.use { it.write(payload) }
            connection.answer()
        } catch (e: IOException) { throw ChatError(offline = true, message = "offline") }
        finally { connection.disconnect() }
    }

    // Raw bytes of an absolute URL, or of a path relative to [base].
    suspend fun bytes(url: String): ByteArray = withContext(Dispatchers.IO) {
        // The "http" prefix also matches "https"; absolute URLs on another origin get no bearer
        // token.
        val connection = open(if (url.startsWith("http")) url else "$base$url")
        try {
            connection.requestMethod = "GET"
            connection.setRequestProperty("Accept", "*/*")
            val code = connection.responseCode
            if (code !in 200..299) {
                val text = connection.errorStream?.use { String(it.readBytes()) } ?: ""
                throw fail(code, text)
            }
            connection.inputStream.use { it.readBytes() }
        } catch (e: IOException) { throw ChatError(offline = true, message = "offline") }
        finally { connection.disconnect() }
    }

    private fun HttpURLConnection.answer(): JSONObject {
        val code = responseCode
        // Error bodies for 4xx and 5xx come from errorStream, since inputStream throws for those
        // codes.
        val stream = if (code >= 400) errorStream else inputStream
        val text = stream?.use { String(it.readBytes()) } ?: ""
        if (code !in 200..299) throw fail(code, text)
        // A 2xx body that is empty or not a JSON object yields an empty JSONObject, not an error.
        return try { JSONObject(text) } catch (e: Exception) { JSONObject() }
    }

    private fun fail(code: Int, text: String): ChatError {
        val json = try { JSONObject(text) } catch (e: Exception) { JSONObject() }
        // The sign-out callback runs before the error is returned, so the host reacts even if the
        // caller swallows the exception.
        if (code == 401) onSignedOut()
        // The first key of "errors" wins: {"errors":{"email":["taken"]}} gives "taken"; otherwise
        // a non-blank "message" is used, else an empty string.
        val message = json.optJSONObject("errors")
            ?.let { errors ->
                errors.keys().asSequence().firstOrNull()
                    ?.let { errors.optJSONArray(it)?.optString(0) }
            }
            ?.takeIf { it.isNotBlank() }
            ?: json.optString("message").takeIf { it.isNotBlank() }
            ?: ""
        // The offline flag is set here only when the status code is 0.
        return ChatError(offline = code == 0, message = message, status = code)
    }
}
