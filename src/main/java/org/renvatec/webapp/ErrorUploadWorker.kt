/*
 * Drains the error report queue; if any file stays unsent it returns retry, so WorkManager
 * reschedules the run and the files stay on disk.
 */
package org.renvatec.webapp

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class ErrorUploadWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val ok = ErrorReporter.flushQueue(applicationContext)
        return if (ok) Result.success() else Result.retry()
    }
}
