package com.nordafen.agent

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import java.util.Locale
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Device-location support. [Tracker] keeps the best fix from the GPS and network
 * providers, [better] compares two fixes, and [meta] writes capture metadata,
 * with the fix when location is wanted.
 */
object Gps {

    val PERMISSIONS = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    )

    /** A fix at most this old is acceptable. */
    const val MAX_AGE_MS = 60_000L

    /** How long one capture waits for a provider fix. */
    const val WAIT_MS = 15_000L

    /**
     * Either fine or coarse permission is enough.
     */
    fun allowed(c: Context): Boolean = PERMISSIONS.any {
        c.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
    }

    fun on(c: Context): Boolean {
        val lm = c.getSystemService(LocationManager::class.java) ?: return false
        // From API 28 one master switch applies; before that, either provider being on counts.
        return if (Build.VERSION.SDK_INT >= 28) lm.isLocationEnabled
        else lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * Whether fix a is better than fix b, by recency then accuracy:
     * a fix more than 10 s newer wins outright, a fix more than 10 s older loses, and
     * within that window the more accurate one wins (missing accuracy = unknown = worst).
     */
    fun better(
        aAgeMs: Long, aAccuracy: Float?,
        bAgeMs: Long, bAccuracy: Float?,
    ): Boolean = when {
        // Example: a at 1_000 ms and b at 12_000 ms makes a win whatever its accuracy. Equal
        // accuracy within the window favours a.
        aAgeMs + 10_000 < bAgeMs -> true
        bAgeMs + 10_000 < aAgeMs -> false
        else -> (aAccuracy ?: Float.MAX_VALUE) <= (bAccuracy ?: Float.MAX_VALUE)
    }

    /** Writes capture metadata into [meta], plus the location fix when [wantsLocation]. */
    fun meta(meta: JSONObject, takenAt: Long, fix: Fix?, wantsLocation: Boolean) {
        meta.put("capture", "camera").put("taken_at", takenAt)
        if (!wantsLocation) return
        if (fix == null) {
            meta.put("location", "none")
            return
        }
        // Locale.ROOT keeps '.' as the decimal separator on every device locale.
        meta.put("location", "ok")
            .put("lat", String.format(Locale.ROOT, "%.7f", fix.lat))
            .put("lng", String.format(Locale.ROOT, "%.7f", fix.lng))
        fix.accuracy?.let { meta.put("accuracy", String.format(Locale.ROOT, "%.1f", it)) }
    }

    /**
     * Best-fix tracker over the GPS and network providers. [start] begins listening;
     * [now]/[await] read the best fix, chosen between samples by [better].
     */
    class Tracker(private val c: Context) : LocationListener {
        private val lm: LocationManager? = c.getSystemService(LocationManager::class.java)
        private var best: Location? = null

        @SuppressLint("MissingPermission") // guarded by Gps.allowed(c) before every request
        fun start() {
            lm ?: return
            if (!allowed(c)) return
            // Clears the previous session's fix so a restart can't report a stale best.
            synchronized(this) { best = null }
            for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                try {
                    if (lm.isProviderEnabled(provider)) {
                        // Seeds with the cached fix so now() can answer at once if it is fresh
                        // enough.
                        lm.getLastKnownLocation(provider)?.let { offer(it) }
                        lm.requestLocationUpdates(provider, 0L, 0f, this, Looper.getMainLooper())
                    }
                } catch (_: Exception) {}
            }
        }

        fun stop() {
            try {
                lm?.removeUpdates(this)
            } catch (_: Exception) {}
        }

        /**
         * Callbacks arrive on the main looper while now() and await() may run on another thread,
         * so best is guarded.
         */
        @Synchronized
        private fun offer(l: Location) {
            val current = best
            if (
                current == null ||
                better(age(l), if (l.hasAccuracy()) l.accuracy else null,
                    age(current), if (current.hasAccuracy()) current.accuracy else null)
            ) best = l
        }

        /** The best fresh-enough fix right now, or null. */
        @Synchronized
        fun now(): Fix? = best?.takeIf { age(it) <= MAX_AGE_MS }?.let {
            Fix(it.latitude, it.longitude, if (it.hasAccuracy()) it.accuracy else null)
        }

        /** Wait up to [WAIT_MS] for a fresh-enough fix; null if none is there on timeout. */
        suspend fun await(): Fix? {
            val end = SystemClock.elapsedRealtime() + WAIT_MS
            while (SystemClock.elapsedRealtime() < end) {
                now()?.let { return it }
                delay(300)
            }
            // One last read covers a fix that lands during the final delay.
            return now()
        }

        override fun onLocationChanged(location: Location) = offer(location)
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}

        @Deprecated("Needed below API 29")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

        /**
         * Age uses the monotonic elapsed-realtime clock, so wall-clock changes don't affect it.
         * For example, 2_500_000_000 ns apart gives 2500 ms.
         */
        private fun age(l: Location): Long =
            (SystemClock.elapsedRealtimeNanos() - l.elapsedRealtimeNanos) / 1_000_000
    }
}
