/*
 * Application entry point that starts error reporting and registers a periodic, network-bound
 * update check each time the process starts.
 */
package org.renvatec.webapp

import android.app.Application
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

class RenvatecApp : Application(), Configuration.Provider {
    // WorkManager is initialised on demand from this configuration.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // Runs before scheduling so that a crash while scheduling is already caught by the
        // reporter's handler.
        ErrorReporter.init(this)
        scheduleUpdateChecks()
    }

    private fun scheduleUpdateChecks() {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val req = PeriodicWorkRequestBuilder<UpdateWorker>(15, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .build()

        // KEEP leaves an existing schedule untouched, so each app start does not reset the
        // 15-minute timer.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "renvatec_update_check",
            ExistingPeriodicWorkPolicy.KEEP,
            req
        )
    }
}
