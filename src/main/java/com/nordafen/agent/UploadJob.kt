package com.nordafen.agent

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context

/**
 * Drains the photo queue in the background once a network is there, so photos taken offline
 * go up even when the app is closed. Photos still queued afterwards retry with the job's backoff.
 */
class UploadJob : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        // Photos.drain talks to the network, so it runs off the main thread.
        Thread {
            Photos.drain(applicationContext)
            jobFinished(params, Photos.pending(applicationContext) > 0)
        }.start()
        return true
    }

    // Stopped early: run again later, the queue is still on disk.
    override fun onStopJob(params: JobParameters): Boolean = true

    companion object {
        private const val JOB_ID = 8146

        /** One pending job at a time; a job already waiting is left as it is. */
        fun schedule(c: Context) {
            val js = c.getSystemService(JobScheduler::class.java) ?: return
            if (js.getPendingJob(JOB_ID) != null) return
            val job = JobInfo.Builder(JOB_ID, ComponentName(c, UploadJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build()
            try {
                js.schedule(job)
            } catch (_: Exception) {
            }
        }
    }
}
