/*
 * Schedules a persisted daily job that needs a network connection. The job runs Updates.checkNow
 * on a worker thread and, when that returns a release, posts a notification that opens the app's
 * launch activity. The job and the notification reuse the same ID number.
 */
package com.nordafen.update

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
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

// فحص يومي خلفي يتطلب شبكة، ويُظهر إشعاراً إن أعاد الفحص إصداراً
class UpdateJob : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        Thread {
            // Any exception from the check counts as no release, so the job still reaches
            // jobFinished.
            val release = try { Updates.checkNow(applicationContext) } catch (_: Exception) { null }
            if (release != null) notifyReady(applicationContext, release)
            // Passing false asks for no retry, whether the check found a release, found none or
            // failed.
            jobFinished(params, false)
        }.start()
        return true        // عمل غير متزامن: لا يُقفل قبل jobFinished
    }

    /**
     * Returning true asks the scheduler to run the job again after a stop. The worker thread is
     * not interrupted here.
     */
    override fun onStopJob(params: JobParameters): Boolean = true

    companion object {
        private const val JOB_ID = 8143
        private const val NOTIFICATION_ID = 8143
        private const val CHANNEL = "app_update"

        // جدولة دورية واحدة تتكرر يومياً
        fun schedule(c: Context) {
            val js = c.getSystemService(JobScheduler::class.java) ?: return
            if (js.getPendingJob(JOB_ID) != null) return   // مجدولة بالفعل — لا نكرّر
            val job = JobInfo.Builder(JOB_ID, ComponentName(c, UpdateJob::class.java))
                .setPeriodic(Updates.DAY_MS)          // مرة يومياً
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY) // يتطلب شبكة
                .setPersisted(true)                          // يعيش بعد إعادة التشغيل
                .build()
            // A scheduling failure is swallowed, which leaves the daily check unscheduled until
            // schedule is called again.
            try {
                js.schedule(job)
            } catch (_: Exception) {
            }
        }

        private fun notifyReady(c: Context, r: Release) {
            // بلا إذن POST_NOTIFICATIONS في أندرويد 13+ لا إشعار
            if (Build.VERSION.SDK_INT >= 33 &&
                ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) return
            val tx = UpdateTx(Updates.arabic(c))
            val nm = c.getSystemService(NotificationManager::class.java) ?: return
            // Creating a channel whose ID already exists does not duplicate it, so calling this on
            // every notification is acceptable.
            nm.createNotificationChannel(NotificationChannel(CHANNEL, tx.channel, NotificationManager.IMPORTANCE_DEFAULT))
            // Without a launch intent no notification is posted. The request code reuses JOB_ID,
            // and FLAG_UPDATE_CURRENT updates an earlier matching PendingIntent instead of
            // creating another.
            val open = c.packageManager.getLaunchIntentForPackage(c.packageName)?.let {
                PendingIntent.getActivity(c, JOB_ID, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            } ?: return
            // الأيقونة الصغيرة المخصصة (ic_notify) مع احتياط أيقونة التطبيق
            val icon = c.resources.getIdentifier("ic_notify", "drawable", c.packageName).takeIf { it != 0 }
                ?: c.applicationInfo.icon
            // The fixed notification ID replaces any earlier update notice instead of stacking
            // them. The text is the localized version label followed by the body.
            nm.notify(NOTIFICATION_ID, NotificationCompat.Builder(c, CHANNEL)
                .setSmallIcon(icon)
                .setContentTitle(tx.notifyTitle)
                .setContentText("${tx.version(r.version)}${tx.notifyBody}")
                .setContentIntent(open).setAutoCancel(true).build())
        }
    }
}
