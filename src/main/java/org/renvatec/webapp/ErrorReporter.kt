/*
 * Persists crash and non-fatal error reports as JSON files in an app-private queue directory and
 * uploads them later through WorkManager. init installs a crash handler and schedules both a
 * one-off and a six-hourly upload, while nonFatal writes a report and asks for an immediate
 * upload. ErrorUploadWorker calls flushQueue, which posts files oldest first through
 * postWithFallback and tryPost. Each file is deleted only after a successful POST, so reports
 * survive process death and offline periods.
 */
package org.renvatec.webapp

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit

object ErrorReporter {
    private const val QUEUE_DIR = "error_queue"
    /**
     * The 8-second call timeout bounds each whole request, so an unreachable endpoint delays the
     * next one by at most 8 seconds.
     */
    private val client = OkHttpClient.Builder().callTimeout(8, TimeUnit.SECONDS).build()
    private val JSON = "application/json; charset=utf-8".toMediaType()

    fun init(ctx: Context) {
        AppLog.init(ctx)
        // Captured before replacement so the finally block still passes the crash on, keeping
        // normal crash handling.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                enqueueReport(ctx, "crash", "UncaughtException", throwable = e)
                // Only the file must be written before the process dies; the upload itself runs
                // later under WorkManager.
                enqueueUploadWorker(ctx, immediate = true)
            } catch (_: Throwable) {
            } finally {
                prev?.uncaughtException(t, e)
            }
        }
        enqueueUploadWorker(ctx, immediate = false)
    }

    fun nonFatal(ctx: Context, title: String, message: String, t: Throwable? = null) {
        enqueueReport(ctx, "nonfatal", title, message, t)
        enqueueUploadWorker(ctx, immediate = true)
    }

    private fun enqueueReport(
        ctx: Context,
        type: String,
        title: String,
        message: String = "",
        throwable: Throwable? = null,
    ) {
        try {
            // A random UUID names each file, so reports written at the same moment do not
            // overwrite each other.
            val dir = File(ctx.filesDir, QUEUE_DIR).apply { mkdirs() }
            val id = UUID.randomUUID().toString()
            val f = File(dir, "$id.json")
            val cached = UrlCache(ctx).getLastSiteUrl().orEmpty()
            val stack = throwable?.let { Log.getStackTraceString(it) } ?: ""

            val payload = JSONObject().apply {
                put("id", id)
                put("type", type)
                put("title", title)
                put("message", message)
                put("stacktrace", stack)
                put("logs", AppLog.readTail())
                put("app", JSONObject().apply {
                    put("package", ctx.packageName)
                    put("versionName", AppVersion.versionName(ctx))
                    put("versionCode", AppVersion.versionCode(ctx))
                })
                put("device", JSONObject().apply {
                    put("sdk", Build.VERSION.SDK_INT)
                    put("manufacturer", Build.MANUFACTURER)
                    put("model", Build.MODEL)
                    put("brand", Build.BRAND)
                })
                put("runtime", JSONObject().apply {
                    put("userAgent", "growerzuser-lsajkwerns-2")
                    put("siteUrl", cached)
                })
            }

            // Any failure, including building the payload, is logged and swallowed, so the caller
            // never sees it and the report is lost.
            f.writeText(payload.toString())
            AppLog.i("RenvatecError", "Enqueued report id=$id type=$type title=$title")
        } catch (e: Exception) {
            AppLog.e("RenvatecError", "Failed to enqueue report: ${e.message}", e)
        }
    }

    private fun enqueueUploadWorker(ctx: Context, immediate: Boolean) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val req = OneTimeWorkRequestBuilder<ErrorUploadWorker>()
            .setConstraints(constraints)
            .build()

        // REPLACE cancels a still-pending one-off upload, so a burst of reports collapses into one
        // upload that flushes every queued file.
        WorkManager.getInstance(ctx).enqueueUniqueWork(
            "renvatec_error_upload_now",
            ExistingWorkPolicy.REPLACE,
            req
        )

        // Only init registers the periodic job, which keeps retrying queued reports every six
        // hours even when no new error occurs.
        if (!immediate) {
            val periodic = PeriodicWorkRequestBuilder<ErrorUploadWorker>(6, TimeUnit.HOURS)
                .setConstraints(constraints)
                .build()

            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                "renvatec_error_upload_periodic",
                ExistingPeriodicWorkPolicy.UPDATE,
                periodic
            )
        }
    }

    /**
     * True only when nothing is left unsent; runs on the IO dispatcher because it reads files and
     * blocks on network calls.
     */
    internal suspend fun flushQueue(ctx: Context): Boolean = withContext(Dispatchers.IO) {
        val dir = File(ctx.filesDir, QUEUE_DIR)
        if (!dir.exists()) return@withContext true

        // Oldest first. Example: with files A, B and C where B fails, A is deleted, the loop
        // stops, and B and C stay queued.
        val files = dir.listFiles()?.filter { it.isFile && it.name.endsWith(".json") }
            ?.sortedBy { it.lastModified() } ?: return@withContext true

        for (f in files) {
            val json = runCatching { f.readText() }.getOrDefault("")
            // Unreadable or empty files are deleted so they cannot block the queue.
            if (json.isBlank()) {
                f.delete()
                continue
            }
            if (!postWithFallback(json)) return@withContext false
            f.delete()
        }
        true
    }

    private fun postWithFallback(jsonBody: String): Boolean {
        val endpoints = AppConfig.ERROR_REPORT_URLS
        // An empty list, or any entry containing YOUR-DOMAIN, returns false, so the worker retries
        // and every file stays queued.
        if (endpoints.isEmpty() || endpoints.any { it.contains("YOUR-DOMAIN") }) {
            AppLog.e("RenvatecError", "ERROR_REPORT_URLS not configured")
            return false
        }
        // Tried in list order; the first 2xx response ends the loop.
        for (url in endpoints) {
            if (tryPost(url, jsonBody)) return true
        }
        return false
    }

    private fun tryPost(url: String, jsonBody: String): Boolean {
        return try {
            val req = Request.Builder()
                .url(url)
                .header("User-Agent", "growerzuser-lsajkwerns-2")
                .header("Accept", "application/json")
                .post(jsonBody.toRequestBody(JSON))
                .build()

            // use closes the response; only codes 200 to 299 count as success.
            client.newCall(req).execute().use { resp ->
                AppLog.i("RenvatecError", "POST $url -> ${resp.code}")
                resp.isSuccessful
            }
        } catch (e: Exception) {
            AppLog.e("RenvatecError", "POST failed url=$url err=${e.message}")
            false
        }
    }
}
