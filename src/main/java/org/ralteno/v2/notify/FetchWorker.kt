package org.ralteno.v2.notify

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import org.ralteno.v2.Logx
import org.ralteno.v2.RalteNo

/**
 * Periodic background worker that runs one fetch on the core and posts the
 * resulting notifications.
 */
class FetchWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    /**
     * Runs on every periodic trigger; the fetch waits here if the core is not initialised yet.
     */
    override suspend fun doWork(): Result {
        // Wait until the core has been initialised before fetching.
        RalteNo.awaitReady()
        val r = RalteNo.core.fetchAll()
        Logx.i("background fetch new=${r.newMessages} notifications=${r.notifications.size}")
        r.notifications.forEach { Notifier.post(applicationContext, it) }
        // Reports success whenever fetchAll returns, even with no new messages, so the schedule
        // continues.
        return Result.success()
    }

    companion object {
        /** Schedules the fetch every 15 minutes while a network is connected. */
        fun schedule(context: Context) {
            // Fifteen minutes is the shortest interval WorkManager allows for periodic work.
            val req = PeriodicWorkRequestBuilder<FetchWorker>(15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // KEEP leaves an existing "fetch" schedule in place, so calling this again neither
            // duplicates nor restarts the period.
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork("fetch", ExistingPeriodicWorkPolicy.KEEP, req)
        }
    }
}
