package com.nordafen.chat

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import java.io.File

/**
 * Records one voice note at a time into m4a (AAC). start() begins capturing;
 * stop() ends it and hands back the finished file plus its length in seconds.
 */
class VoiceRecorder(private val context: Context) {

    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L

    val recording: Boolean get() = recorder != null

    /** Whole seconds captured so far. */
    fun seconds(): Int =
        if (recorder == null) 0 else ((SystemClock.elapsedRealtime() - startedAt) / 1000).toInt()

    /** Begins capturing. Returns false when recording cannot start. */
    fun start(): Boolean {
        cancel()
        val out = ChatMedia.newFile(context, "m4a")
        // API 31 and later take a Context. Older releases only have the deprecated no-argument
        // constructor.
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }
        return try {
            // MediaRecorder needs the source, then the format, then the encoder, before prepare();
            // other orders throw. This records mono AAC at 64 kbps and 44.1 kHz.
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioEncodingBitRate(64_000)
            r.setAudioSamplingRate(44_100)
            r.setAudioChannels(1)
            r.setOutputFile(out.absolutePath)
            r.prepare()
            r.start()
            recorder = r
            file = out
            // Set only after start() succeeds, so seconds() counts real capture time.
            startedAt = SystemClock.elapsedRealtime()
            true
        } catch (e: Exception) {
            // recorder stays null on failure, so recording reads false, and the empty file is
            // removed.
            r.release()
            out.delete()
            false
        }
    }

    /**
     * Ends the capture. Returns the file and its whole-second length, or null when
     * nothing usable was recorded (under a second is discarded and its file deleted).
     */
    fun stop(): Pair<File, Int>? {
        val r = recorder ?: return null
        val out = file
        val secs = seconds()
        // Cleared before r.stop(), so the recorder reads idle even if stopping throws.
        recorder = null
        file = null
        var ok = true
        try {
            r.stop()
        } catch (_: RuntimeException) {
            // Stopping with nothing captured throws rather than returning.
            ok = false
        }
        r.release()
        // secs is taken before stopping. For example, 900 ms gives 0, so the file is deleted and
        // null is returned.
        return if (!ok || out == null || secs < 1) {
            out?.delete()
            null
        } else {
            out to secs
        }
    }

    /** Throws everything away without producing a file. */
    fun cancel() {
        val r = recorder ?: return
        try {
            r.stop()
        } catch (_: RuntimeException) {
        }
        r.release()
        recorder = null
        file?.delete()
        file = null
    }
}
