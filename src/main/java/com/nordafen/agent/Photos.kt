package com.nordafen.agent

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Photo capture and the durable upload queue. A photo is shrunk and written to disk
 * *before* anything talks to the network, so a dead connection never loses it — it
 * stays on the phone until it's actually sent.
 */
object Photos {
    // One worker, so photos go up one at a time and in order.
    private val io = Executors.newSingleThreadExecutor()

    /** Cache dir for camera captures and scratch files. */
    fun captureDir(c: Context): File = File(c.cacheDir, "capture").apply { mkdirs() }

    /** Durable, app-private queue of shrunk photos awaiting upload. */
    private fun queueDir(context: Context): File =
        File(context.filesDir, "queue").apply { mkdirs() }

    /** File the camera writes into. */
    fun newCapture(c: Context): File =
        File(captureDir(c), "c-${UUID.randomUUID().toString().replace("-", "")}.jpg")

    /** Photos on disk that haven't been sent yet. */
    fun pending(c: Context): Int =
        queueDir(c).listFiles { file -> file.name.endsWith(".jpg") }?.size ?: 0

    /**
     * Shrink the photo from [file] or [source] to [maxPx] and write it, with its metadata and
     * [paper] reference, to the durable queue. [file] is consumed.
     * Returns the queue key, or null if the photo couldn't be read or shrunk. Never throws.
     */
    fun enqueue(
        c: Context,
        source: Uri?,
        file: File?,
        paper: String,
        maxPx: Int,
        quality: Int,
        takenAt: Long? = null,
        fix: Fix? = null,
        wantsLocation: Boolean = false,
        utilityType: String? = null,
    ): String? {
        // The key is also the file name, and drain uploads in name order. While the millisecond
        // count keeps the same number of digits, name order is capture order. The 8 random
        // characters keep two photos taken in the same millisecond apart.
        val key = String.format(
            Locale.ROOT, "da-%d-%s",
            System.currentTimeMillis(),
            UUID.randomUUID().toString().replace("-", "").take(8),
        )
        // The raw copy goes in the cache dir, not the queue. This way pending() and drain() never
        // see a half-written photo.
        val raw = File(captureDir(c), "$key.raw")
        // The shrunk copy takes its .jpg name only once its metadata is written, for the same reason.
        val part = File(queueDir(c), "$key.part")
        val target = File(queueDir(c), "$key.jpg")
        try {
            if (file != null) file.copyTo(raw, overwrite = true)
            else {
                val source = source ?: run { raw.delete(); return null }
                c.contentResolver.openInputStream(source)?.use { input ->
                    raw.outputStream().use { output -> input.copyTo(output) }
                } ?: run { raw.delete(); return null }
            }
            // A photo that can't be shrunk is dropped for good, and the caller's file is still
            // consumed.
            if (!shrink(raw, part, maxPx, quality)) {
                part.delete()
                raw.delete()
                file?.delete()
                return null
            }
            val json = JSONObject()
                .put("key", key)
                .put("paper", paper)
                .put("taken_at", takenAt ?: System.currentTimeMillis())
            // Location metadata only for camera captures that carry a timestamp.
            if (file != null && takenAt != null) Gps.meta(json, takenAt, fix, wantsLocation)
            if (utilityType != null) json.put("utility_type", utilityType)
            // The metadata is written before the JPEG is named. If anything throws, both are
            // deleted, so no photo is left without its step having finished.
            File(queueDir(c), "$key.json").writeText(json.toString())
            if (!part.renameTo(target)) throw IOException("not queued: $key")
        } catch (e: Throwable) {
            target.delete()
            part.delete()
            File(queueDir(c), "$key.json").delete()
            raw.delete()
            file?.delete()
            return null
        }
        raw.delete()
        file?.delete()
        return key
    }

    /**
     * Write a shrunk copy of [file] into the capture dir and consume [file].
     * Returns the copy, or null if it couldn't be shrunk.
     */
    fun shrunkCopy(c: Context, file: File, maxPx: Int, quality: Int): File? {
        val target = File(captureDir(c), "s-${UUID.randomUUID().toString().replace("-", "")}.jpg")
        return try {
            // On failure the target may hold a partial file, so it is removed.
            if (!shrink(file, target, maxPx, quality)) { target.delete(); null } else target
        } catch (e: Throwable) {
            target.delete()
            null
        } finally {
            // The input is consumed on every path, whether the shrink succeeded or not.
            file.delete()
        }
    }

    private fun shrink(source: File, target: File, maxPx: Int, quality: Int): Boolean {
        // Measure first so the decode can be subsampled.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(source.path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return false
        val opts = BitmapFactory.Options().apply {
            // A subsampled decode keeps large photos from being decoded at full size. The exact
            // resize to maxPx happens next.
            inSampleSize = PhotoSize.inSampleSize(bounds.outWidth, bounds.outHeight, maxPx)
        }
        var bitmap = BitmapFactory.decodeFile(source.path, opts) ?: return false
        val (width, height) = PhotoSize.scaled(bitmap.width, bitmap.height, maxPx)
        if (width != bitmap.width || height != bitmap.height) {
            val scaled = Bitmap.createScaledBitmap(bitmap, width, height, true)
            // createScaledBitmap can return the same bitmap, which must not be recycled while
            // still in use.
            if (scaled != bitmap) bitmap.recycle()
            bitmap = scaled
        }
        // Bake the EXIF orientation into the pixels so the shipped JPEG is upright
        // without relying on the tag.
        val orientation = try {
            // The orientation is read from the source file because the decoded bitmap ignores it,
            // and the written JPEG carries no EXIF.
            ExifInterface(source.path).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
        } catch (e: Exception) {
            ExifInterface.ORIENTATION_NORMAL
        }
        uprightMatrix(orientation)?.let { matrix ->
            val upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            if (upright != bitmap) bitmap.recycle()
            bitmap = upright
        }
        target.outputStream().use {
            // Quality is clamped, so 100 becomes 95 and 10 becomes 40.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(40, 95), it)
        }
        bitmap.recycle()
        // An empty output file counts as a failed shrink.
        return target.length() > 0
    }

    private fun uprightMatrix(orientation: Int): Matrix? = when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> Matrix().apply { setRotate(90f) }
        ExifInterface.ORIENTATION_ROTATE_180 -> Matrix().apply { setRotate(180f) }
        ExifInterface.ORIENTATION_ROTATE_270 -> Matrix().apply { setRotate(-90f) }
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> Matrix().apply { setScale(-1f, 1f) }
        // Rotating 180 and then mirroring horizontally gives a vertical flip.
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> Matrix().apply { setRotate(180f); postScale(-1f, 1f) }
        ExifInterface.ORIENTATION_TRANSPOSE -> Matrix().apply { setRotate(90f); postScale(-1f, 1f) }
        ExifInterface.ORIENTATION_TRANSVERSE -> Matrix().apply { setRotate(-90f); postScale(-1f, 1f) }
        else -> null
    }

    /**
     * Schedules the background upload job and drains the queue now on the worker thread,
     * reporting how many photos were sent.
     */
    fun sendSoon(c: Context, done: (Int) -> Unit = {}) {
        UploadJob.schedule(c)
        // done is called on the worker thread, not the caller's.
        io.execute { done(drain(c)) }
    }

    /**
     * Upload every queued photo, oldest first. Returns how many were accepted.
     * Stops at the first failure (keeping the order) and removes a photo only once
     * the server has it or refuses it for good. Synchronized so two callers can't
     * upload the same file.
     */
    @Synchronized
    fun drain(c: Context): Int {
        val store = Store(c)
        val token = store.token ?: return 0
        if (!Api.online(c)) return 0
        var sent = 0
        val pending = queueDir(c).listFiles { file -> file.name.endsWith(".jpg") }
            ?.sortedBy { it.name } ?: emptyList()
        for (photo in pending) {
            val meta = try {
                // A missing or unreadable sidecar still lets the photo go up. The key falls back
                // to the file name and paper is sent empty.
                JSONObject(File(photo.parentFile, "${photo.nameWithoutExtension}.json").readText())
            } catch (e: Exception) {
                JSONObject()
            }
            // Office captures are never uploaded from the queue; drop them.
            if (meta.optString("mode") == "office") { forget(photo); continue }
            // Any other status, including 0 for a dropped network, stops the loop. The failed
            // photo stays first in line for the next drain.
            when (upload(c, token, photo, meta)) {
                200 -> { forget(photo); sent++ }
                // Stop without deleting. The remaining photos stay queued for after the next
                // sign-in.
                401, 403 -> { store.signOut(); break }
                // This is not counted in sent, but it is removed so it can't block every later
                // photo.
                422 -> forget(photo) // never going to be accepted; don't loop on it forever
                else -> break
            }
        }
        return sent
    }

    private fun forget(photo: File) {
        photo.delete()
        File(photo.parentFile, "${photo.nameWithoutExtension}.json").delete()
    }

    /**
     * POST one photo, swapping the `home` block in the reply into the store.
     * Returns 200 for any success status, otherwise the HTTP status, or 0 if the
     * network dropped before one was read.
     */
    private fun upload(context: Context, token: String, photo: File, meta: JSONObject): Int {
        // A random boundary keeps the separator from turning up inside the JPEG bytes or a field
        // value.
        val boundary = "fernvale" + UUID.randomUUID().toString().replace("-", "")
        val body = ByteArrayOutputStream()
        fun field(name: String, value: String) {
            body.write("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n".toByteArray())
        }
        field("key", meta.optString("key", photo.nameWithoutExtension))
        field("paper", meta.optString("paper"))
        if (meta.has("utility_type")) field("utility_type", meta.optString("utility_type"))
        // Time and location fields are sent only for photos whose metadata marks them as camera
        // captures.
        if (meta.optString("capture") == "camera") {
            field("capture", "camera")
            field("taken_at", meta.optLong("taken_at").toString())
            for (key in listOf("location", "lat", "lng", "accuracy")) {
                if (meta.has(key)) field(key, meta.optString(key))
            }
        }
        body.write("--$boundary\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"${photo.name}\"\r\nContent-Type: image/jpeg\r\n\r\n".toByteArray())
        body.write(photo.readBytes())
        body.write("\r\n--$boundary--\r\n".toByteArray())
        val bytes = body.toByteArray()

        // Finite timeouts, so a dead network can't hold the drain lock indefinitely.
        val connection = try {
            (URL("https://fernvale.example/api/da/v1/photos").openConnection() as HttpURLConnection)
        } catch (e: IOException) { return 0 }
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 15_000
            connection.readTimeout = 60_000
            connection.useCaches = false
            // The whole body is already in memory, so its exact length is known. The request is
            // then streamed without chunked encoding.
            connection.setFixedLengthStreamingMode(bytes.size)
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "FernvaleAgent/1.0.363")
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            connection.outputStream.use { it.write(bytes) }

            val status = connection.responseCode
            // A reply that can't be read or parsed is ignored. The photo was accepted, so it still
            // counts as sent.
            if (status in 200..299) {
                try {
                    val reply = connection.inputStream.bufferedReader().readText()
                    JSONObject(reply).optJSONObject("home")?.let { home ->
                        Store(context).home = home.toString()
                        Reminders.schedule(context, Home.parse(home))
                    }
                } catch (e: Exception) {
                }
            }
            // All 2xx codes become 200, so drain needs only one success case.
            return if (status in 200..299) 200 else status
        } catch (e: IOException) {
            return 0
        } finally {
            connection.disconnect()
        }
    }
}
