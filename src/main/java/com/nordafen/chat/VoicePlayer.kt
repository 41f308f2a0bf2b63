package com.nordafen.chat

import android.media.MediaPlayer
import java.io.File

/** Plays one voice note at a time: playing another stops the current one. */
class VoicePlayer {

    private var player: MediaPlayer? = null

    var playingId: Long? = null
        private set

    /** Starts [file] and calls [onDone] when it finishes on its own (not when stopped). */
    fun play(id: Long, file: File, onDone: () -> Unit): Boolean {
        // Releases any earlier player first, so at most one exists.
        stop()
        return try {
            // Held at once, so the catch below releases a player that fails to prepare.
            val mp = MediaPlayer().also { player = it }
            mp.setDataSource(file.absolutePath)
            // stop() runs before onDone, so the callback already sees playingId as null.
            mp.setOnCompletionListener {
                stop()
                onDone()
            }
            mp.prepare()
            mp.start()
            playingId = id
            true
        } catch (e: Exception) {
            stop()
            false
        }
    }

    /** Playback position as a 0..1 fraction. */
    fun progress(): Float {
        val mp = player ?: return 0f
        return try {
            // A zero duration would divide by zero. For example, 7000 ms into 14000 ms gives 0.5.
            if (mp.duration > 0) mp.currentPosition.toFloat() / mp.duration else 0f
        } catch (_: Exception) {
            0f
        }
    }

    /** Seconds already played (0 when idle). */
    fun position(): Int = try {
        (player?.currentPosition ?: 0) / 1000
    } catch (_: Exception) {
        0
    }

    fun stop() {
        player?.let {
            try {
                it.stop()
            } catch (_: Exception) {
            }
            // Release runs even when stop() throws.
            it.release()
        }
        player = null
        playingId = null
    }
}
