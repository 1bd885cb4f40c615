/*
 * Runs one update pass under WorkManager: asks UpdateManager whether an update exists, downloads
 * and stores it with a notification if so, and maps each outcome to a WorkManager result. A failed
 * check and any thrown non-cancellation exception are reported through ErrorReporter, and every
 * failure path returns retry.
 */
package org.renvatec.webapp

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException

/**
 * Background worker that checks for updates and downloads an available one.
 */
class UpdateWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        return try {
            val res = UpdateManager.checkForUpdate(applicationContext)
            when (res) {
                is UpdateManager.CheckResult.UpdateAvailable -> {
                    val ok = UpdateManager.downloadAndStore(applicationContext, res.remote, showNotification = true)
                    // A false download result retries without reporting, and the rerun repeats the
                    // check too.
                    if (ok) Result.success() else Result.retry()
                }
                is UpdateManager.CheckResult.NoUpdate -> Result.success()
                is UpdateManager.CheckResult.Error -> {
                    Log.e("RenvatecUpdate", "UpdateWorker: ${res.reason}")
                    ErrorReporter.nonFatal(
                        applicationContext,
                        title = "update_check_failed",
                        message = res.reason + "\n" + res.diagnostics.toPrettyText(),
                    )
                    Result.retry()
                }
            }
        } catch (ce: CancellationException) {
            // Preserve cooperative cancellation semantics (avoid swallowing cancellation).
            Log.i("RenvatecUpdate", "UpdateWorker cancelled: ${ce.message}")
            // This catch must precede the Exception catch, which would otherwise report a
            // cancellation as a failure.
            throw ce
        } catch (e: Exception) {
            Log.e("RenvatecUpdate", "UpdateWorker failed: ${e.message}", e)
            ErrorReporter.nonFatal(
                applicationContext,
                title = "update_worker_failed",
                message = e.message ?: "unknown",
                t = e,
            )
            // Every unexpected exception is retried, so a persistent fault keeps being
            // rescheduled.
            Result.retry()
        }
    }
}
