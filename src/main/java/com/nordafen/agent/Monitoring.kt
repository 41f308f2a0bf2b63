package com.nordafen.agent

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import java.time.Instant
import java.time.LocalTime
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Work-hours monitoring while the app runs. [evaluate] reads the stored home: while monitoring is
 * on and agreed to, it looks again every interval_minutes; inside the work hours and days, with the
 * location permission, it keeps the GPS tracker running, shows the ongoing notification and sends
 * one point per look with Api.locations. Anything else stops the tracker and the notification.
 */
object Monitoring {
    private const val CHANNEL = "monitoring"
    private const val NOTIFICATION_ID = 8145

    private val main = Handler(Looper.getMainLooper())
    // One worker, so batches go up one at a time and in order.
    private val io = Executors.newSingleThreadExecutor()
    private var context: Context? = null
    private var tracker: Gps.Tracker? = null
    // Points not yet accepted by the server; guarded by itself.
    private val points = JSONArray()
    private val again = Runnable { context?.let { evaluate(it) } }

    /** Decides again from the stored home and the clock; call on resume, sign-in and sign-out. */
    fun evaluate(c: Context) {
        val app = c.applicationContext
        context = app
        main.removeCallbacks(again)
        val store = Store(app)
        val token = store.token
        val m = store.home?.let { runCatching { Home.parse(JSONObject(it)).monitoring }.getOrNull() }
        if (token == null || m == null || !m.on || m.noticePending) {
            stop(app)
            return
        }
        if (open(m, System.currentTimeMillis()) && Gps.allowed(app)) {
            start(app, m, Tx(store.arabic))
            record(app, token)
        } else {
            stop(app)
        }
        main.postDelayed(again, m.intervalMinutes.coerceAtLeast(1) * 60_000L)
    }

    /** Inside the work hours of a work day, Cairo time; the closing minute still counts. */
    private fun open(m: MonitoringInfo, nowMs: Long): Boolean {
        val now = Instant.ofEpochMilli(nowMs).atZone(Reminders.CAIRO)
        val from = runCatching { LocalTime.parse(m.start) }.getOrNull() ?: return false
        val to = runCatching { LocalTime.parse(m.end) }.getOrNull() ?: return false
        val hm = now.toLocalTime().withSecond(0).withNano(0)
        return now.dayOfWeek.value % 7 in m.days && !hm.isBefore(from) && !hm.isAfter(to)
    }

    private fun start(c: Context, m: MonitoringInfo, tx: Tx) {
        if (tracker == null) tracker = Gps.Tracker(c).also { it.start() }
        val nm = c.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(NotificationChannel(CHANNEL, tx.monitoringChannel, NotificationManager.IMPORTANCE_LOW))
        val notification: Notification = NotificationCompat.Builder(c, CHANNEL)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(tx.monitoringNotificationTitle)
            .setContentText(tx.monitoringNotificationText(m.start, m.end))
            .setOngoing(true)
            .build()
        try {
            nm.notify(NOTIFICATION_ID, notification)
        } catch (_: SecurityException) {
        }
    }

    private fun stop(c: Context) {
        tracker?.stop()
        tracker = null
        c.getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
    }

    /** Adds the tracker's current fix, if any, and sends every point still waiting. */
    private fun record(c: Context, token: String) {
        val fix = tracker?.now()
        synchronized(points) {
            if (fix != null) {
                val point = JSONObject()
                    .put("lat", String.format(Locale.ROOT, "%.7f", fix.lat))
                    .put("lng", String.format(Locale.ROOT, "%.7f", fix.lng))
                    .put("taken_at", System.currentTimeMillis())
                fix.accuracy?.let { point.put("accuracy", String.format(Locale.ROOT, "%.1f", it)) }
                points.put(point)
            }
            if (points.length() == 0) return
        }
        io.execute {
            if (!Api.online(c)) return@execute
            val batch = synchronized(points) { JSONArray(points.toString()) }
            if (batch.length() == 0) return@execute
            // Points sent here leave the waiting list; any added meanwhile stay for the next look.
            if (Api.locations(token, batch).ok) synchronized(points) {
                repeat(batch.length()) { points.remove(0) }
            }
        }
    }
}
