package com.nordafen.agent

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.runBlocking

/**
 * Background check of the chat's unread count (every 15 minutes, with a network): new messages
 * from the DA team give a notification that opens the chat, unless the chat is in front. The
 * answer's problem goes to ProblemRing (inside DaChat.unread).
 */
class ChatCheck : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        Thread {
            try {
                runBlocking { check(applicationContext) }
            } catch (_: Exception) {
            }
            jobFinished(params, false)
        }.start()
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean = true

    companion object {
        private const val JOB_ID = 8144
        private const val NOTIFICATION_ID = 8144
        private const val CHANNEL = "chat"

        /** True while the chat screen is in front. */
        @Volatile var onChat = false

        fun schedule(c: Context) {
            val js = c.getSystemService(JobScheduler::class.java) ?: return
            if (js.getPendingJob(JOB_ID) != null) return
            val job = JobInfo.Builder(JOB_ID, ComponentName(c, ChatCheck::class.java))
                .setPeriodic(15L * 60 * 1000)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .build()
            try {
                js.schedule(job)
            } catch (_: Exception) {
            }
        }

        /** One check: a notification when the last message is newer than the last one told of. */
        internal suspend fun check(c: Context) {
            val store = Store(c)
            if (store.token == null) return
            val (unread, lastId) = DaChat.unread(c)
            val prefs = c.getSharedPreferences("mashwary_agent_chat", Context.MODE_PRIVATE)
            if (unread <= 0 || onChat || lastId <= prefs.getLong("notified_id", 0L)) return
            prefs.edit().putLong("notified_id", lastId).apply()
            notify(c, Tx(store.arabic), unread)
        }

        /** Takes the chat notification away (the chat is being read). */
        fun clear(c: Context) {
            c.getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
        }

        private fun notify(c: Context, tx: Tx, unread: Int) {
            if (Build.VERSION.SDK_INT >= 33 &&
                ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) return
            val nm = c.getSystemService(NotificationManager::class.java) ?: return
            nm.createNotificationChannel(NotificationChannel(CHANNEL, tx.chatChannel, NotificationManager.IMPORTANCE_DEFAULT))
            val open = PendingIntent.getActivity(
                c, JOB_ID,
                Intent(c, MainActivity::class.java).putExtra("open_chat", true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            nm.notify(NOTIFICATION_ID, NotificationCompat.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(tx.chatNotifyTitle)
                .setContentText(tx.chatNotifyBody(unread))
                .setContentIntent(open).setAutoCancel(true).build())
        }
    }
}
