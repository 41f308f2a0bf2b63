package com.nordafen.agent

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import org.json.JSONObject

/**
 * Tells the agent, once, when a reported problem gets its answer. The chat's unread check hands
 * over the server's `problem` value (the same object as home's); a report is rung only the first
 * time its answer is seen.
 */
object ProblemRing {
    private const val CHANNEL = "problem_replies"
    private const val NOTIFICATION_ID = 8151

    fun check(context: Context, problem: JSONObject?) {
        val p = ProblemInfo.parse(problem) ?: return
        val id = p.id ?: return
        val answer = p.answer ?: return
        val prefs = context.getSharedPreferences("mashwary_agent_problem", Context.MODE_PRIVATE)
        if (prefs.getLong("rung", 0L) == id) return
        prefs.edit().putLong("rung", id).apply()
        // Without POST_NOTIFICATIONS on Android 13+ there is no notification.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        val tx = Tx(Store(context).arabic)
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(NotificationChannel(CHANNEL, tx.problemChannel, NotificationManager.IMPORTANCE_DEFAULT))
        // A tap opens the app on home, where the report shows its answer.
        val open = context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            PendingIntent.getActivity(context, NOTIFICATION_ID, it.putExtra("open_home", true),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
        nm.notify(NOTIFICATION_ID, NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(tx.problemChannel)
            .setContentText(tx.problemSolution(answer))
            .setStyle(NotificationCompat.BigTextStyle().bigText(tx.problemSolution(answer)))
            .setContentIntent(open).setAutoCancel(true).build())
    }
}
