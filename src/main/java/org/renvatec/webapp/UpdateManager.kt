/*
 * Checks a list of manifest URLs for a newer build of the installed app, then downloads the APK
 * that manifest names and records it for installation. checkForUpdate tries each URL through
 * fetchManifest, stops at the first valid manifest, remembers that URL as last good and compares
 * its versionCode with the installed one. Every try is kept as an Attempt, so failures can be
 * reported as text. checkAndPrepareUpdate passes an UpdateAvailable result to downloadAndStore,
 * which writes the file through downloadApk, checks the optional SHA-256, stores the path in
 * UpdateStore and may post a notification. All network calls share one OkHttpClient.
 */
package org.renvatec.webapp

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.io.FileOutputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object UpdateManager {

    /**
     * User-Agent sent on both the manifest requests and the APK request.
     */
    private const val UA = "growerzuser-lsajkwerns-2"

    /**
     * Parsed manifest fields; chosenManifestUrl is the URL the manifest was read from.
     */
    data class RemoteManifest(
        val versionCode: Long,
        val versionName: String,
        val apkUrl: String,
        val sha256: String,
        val chosenManifestUrl: String
    )

    /**
     * One manifest fetch try: http is null when no response arrived (an exception or missing
     * configuration), and error is empty only on success.
     */
    data class Attempt(
        val url: String,
        val ok: Boolean,
        val http: Int?,
        val error: String = ""
    )

    /**
     * Every manifest URL tried during one check, in the order tried, plus the one that succeeded;
     * used in logs and error reports.
     */
    data class UpdateDiagnostics(
        val attempts: List<Attempt>,
        val chosenManifestUrl: String? = null
    ) {
        /**
         * For example, three attempts where only the last succeeds give "ok=1 fail=2", and a dash
         * is printed when no URL was chosen.
         */
        fun summaryLine(): String {
            val ok = attempts.count { it.ok }
            val fail = attempts.size - ok
            return "update_manifest: ok=$ok fail=$fail chosen=${chosenManifestUrl ?: "—"}"
        }

        /**
         * Summary line first, then one line per attempt numbered from 1, with "-" for a missing
         * HTTP code or a blank error.
         */
        fun toPrettyText(): String {
            val lines = ArrayList<String>()
            lines.add(summaryLine())
            attempts.forEachIndexed { i, a ->
                val http = a.http?.toString() ?: "-"
                val err = a.error.ifBlank { "-" }
                lines.add("${i + 1}) url=${a.url} ok=${a.ok} http=$http err=$err")
            }
            return lines.joinToString("\n")
        }
    }

    /**
     * Outcome of checkForUpdate; every branch carries the diagnostics, so callers can always
     * report what was tried.
     */
    sealed class CheckResult {
        data class UpdateAvailable(
            val remote: RemoteManifest,
            val diagnostics: UpdateDiagnostics
        ) : CheckResult()

        data class NoUpdate(
            val diagnostics: UpdateDiagnostics
        ) : CheckResult()

        data class Error(
            val reason: String,
            val diagnostics: UpdateDiagnostics
        ) : CheckResult()
    }

    /**
     * The connect and read limits apply per step, while the 35-second call timeout covers the
     * whole exchange, including reading the response body.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .dns(PreferIpv4Dns)
        .retryOnConnectionFailure(true)
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .callTimeout(35, TimeUnit.SECONDS)
        .build()

    /**
     * Runs the full check on a new plain thread, blocking that thread with runBlocking; any
     * throwable is logged and reported instead of ending the thread with an uncaught exception.
     */
    fun checkInBackground(ctx: Context) {
        Thread {
            runCatching {
                runBlocking {
                    checkAndPrepareUpdate(ctx, showNotification = true)
                }
            }.onFailure { e ->
                Log.e("RenvatecUpdate", "checkInBackground failed: ${e.message}", e)
                ErrorReporter.nonFatal(ctx, "update_check_failed", "checkInBackground: ${e.message}", e)
            }
        }.start()
    }

    /**
     * Returns true only when a new APK was downloaded, verified and stored. No update gives false
     * without a report, while a failed check or download is reported together with the attempt
     * diagnostics.
     */
    suspend fun checkAndPrepareUpdate(ctx: Context, showNotification: Boolean): Boolean = withContext(Dispatchers.IO) {
        when (val r = checkForUpdate(ctx)) {
            is CheckResult.UpdateAvailable -> {
                val ok = downloadAndStore(ctx, r.remote, showNotification)
                if (!ok) {
                    ErrorReporter.nonFatal(ctx, "update_download_failed", "downloadAndStore=false\n${r.diagnostics.toPrettyText()}")
                }
                ok
            }

            is CheckResult.NoUpdate -> false

            is CheckResult.Error -> {
                ErrorReporter.nonFatal(ctx, "update_check_failed", "${r.reason}\n${r.diagnostics.toPrettyText()}")
                false
            }
        }
    }

    suspend fun checkForUpdate(ctx: Context): CheckResult = withContext(Dispatchers.IO) {
        // Installed versionCode as a Long, compared against the manifest's value below.
        val local = getLocalVersionCode(ctx)

        val endpoints = UpdateEndpointStore(ctx)
        val lastGood = endpoints.getLastGoodManifestUrl()
        // The last manifest URL that answered goes first; the others keep their order.
        val urls = AppConfig.UPDATE_MANIFEST_URLS.sortedByDescending { it == lastGood }
        // With no configured URLs, a synthetic attempt is built so the report still explains why
        // nothing was fetched.
        if (urls.isEmpty()) {
            val diag = UpdateDiagnostics(
                attempts = listOf(Attempt(url = "UPDATE_MANIFEST_URLS empty", ok = false, http = null, error = "not_configured")),
                chosenManifestUrl = null
            )
            return@withContext CheckResult.Error("manifest_urls_not_configured", diag)
        }

        val attempts = ArrayList<Attempt>()
        var remote: RemoteManifest? = null

        // The loop stops at the first valid manifest, and only that URL is saved as last good, so
        // failing URLs do not change the stored preference.
        for (u in urls) {
            val (m, a) = fetchManifest(u)
            attempts.add(a)
            if (m != null) {
                remote = m.copy(chosenManifestUrl = u)
                endpoints.setLastGoodManifestUrl(u)
                break
            }
        }

        val diag = UpdateDiagnostics(attempts = attempts, chosenManifestUrl = remote?.chosenManifestUrl)

        // Reached when every URL failed; diag then holds one failed attempt per URL.
        if (remote == null) {
            return@withContext CheckResult.Error("manifest_fetch_failed", diag)
        }

        Log.i("RenvatecUpdate", "local=$local remote=${remote.versionCode} via=${remote.chosenManifestUrl}")

        // An equal or lower remote code means no update; for example, local 42 and remote 42 give
        // NoUpdate.
        if (remote.versionCode <= local) {
            return@withContext CheckResult.NoUpdate(diag)
        }

        if (remote.apkUrl.isBlank()) {
            return@withContext CheckResult.Error("manifest_missing_apkUrl", diag)
        }

        CheckResult.UpdateAvailable(remote, diag)
    }

    /**
     * Runs checkForUpdate and also returns the diagnostics taken from whichever result type came
     * back.
     */
    suspend fun checkForUpdateWithDiagnostics(ctx: Context): Pair<CheckResult, UpdateDiagnostics> {
        val res = checkForUpdate(ctx)
        val diag = when (res) {
            is CheckResult.UpdateAvailable -> res.diagnostics
            is CheckResult.NoUpdate -> res.diagnostics
            is CheckResult.Error -> res.diagnostics
        }
        return res to diag
    }

    /**
     * The hash is compared after trimming and ignoring case. A failed hash computation or a
     * mismatch deletes the file and returns false, so UpdateStore is only given a download that
     * passed verification or had no hash to check.
     */
    suspend fun downloadAndStore(ctx: Context, remote: RemoteManifest, showNotification: Boolean): Boolean = withContext(Dispatchers.IO) {
        val apkFile = downloadApk(ctx, remote.apkUrl) ?: return@withContext false

        // sha256 (опционально)
        if (remote.sha256.isNotBlank()) {
            val need = remote.sha256.trim().lowercase()

            // Errors while hashing, such as a read failure, become null here instead of leaving
            // the coroutine.
            val actual = runCatching { sha256Hex(apkFile) }.getOrNull()
            if (actual.isNullOrBlank()) {
                ErrorReporter.nonFatal(ctx, "update_sha_calc_failed", "apk sha calc failed url=${remote.apkUrl} size=${apkFile.length()}")
                apkFile.delete()
                return@withContext false
            }

            if (!actual.equals(need, ignoreCase = true)) {
                Log.e("RenvatecUpdate", "sha256 mismatch, delete apk")
                ErrorReporter.nonFatal(
                    ctx,
                    "update_sha_mismatch",
                    "apk sha mismatch url=${remote.apkUrl}\nexpected=$need\nactual=$actual\nsize=${apkFile.length()}"
                )
                apkFile.delete()
                return@withContext false
            }
        }

        // Records the path, version and hash; the hash is blank when the manifest gave none.
        UpdateStore(ctx).apply {
            setDownloadedUpdate(
                path = apkFile.absolutePath,
                versionCode = remote.versionCode,
                versionName = remote.versionName,
                sha256 = remote.sha256
            )
        }

        if (showNotification) {
            NotificationUtil.showUpdateReady(
                ctx,
                title = "Доступно обновление ${remote.versionName}",
                body = "Нажмите, чтобы установить"
            )
        }

        true
    }

    /**
     * Makes one GET request and returns either a manifest with a successful attempt or null with a
     * failed attempt. Every exception is caught and turned into an "ex:" error string. The cache
     * headers ask caches along the way not to serve a stale manifest.
     */
    private fun fetchManifest(url: String): Pair<RemoteManifest?, Attempt> {
        return try {
            val req = Request.Builder()
                .url(url)
                .header("User-Agent", UA)
                .header("Accept", "application/json")
                .header("Cache-Control", "no-cache")
                .header("Pragma", "no-cache")
                .build()

            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    // A status outside 2xx records the code; for example, 404 becomes error
                    // "http_404".
                    return Pair(null, Attempt(url = url, ok = false, http = resp.code, error = "http_${resp.code}"))
                }

                val text = resp.body?.string().orEmpty()
                // Malformed JSON throws here and ends in the catch below as an "ex:JSONException"
                // attempt.
                val json = JSONObject(text)
                val versionCode = json.optLong("versionCode", -1)
                val versionName = json.optString("versionName", "")
                val apkUrl = json.optString("apkUrl", "")
                val sha256 = json.optString("sha256", "").trim()

                // A missing versionCode defaults to -1, so it fails this check along with zero and
                // negative values. A missing sha256 is allowed and skips verification later.
                if (versionCode <= 0 || apkUrl.isBlank()) {
                    return Pair(null, Attempt(url = url, ok = false, http = resp.code, error = "invalid_json_fields"))
                }

                val m = RemoteManifest(
                    versionCode = versionCode,
                    versionName = versionName,
                    apkUrl = apkUrl,
                    sha256 = sha256,
                    chosenManifestUrl = url
                )

                Pair(m, Attempt(url = url, ok = true, http = resp.code, error = ""))
            }
        } catch (e: Exception) {
            Pair(null, Attempt(url = url, ok = false, http = null, error = "ex:${e.javaClass.simpleName}:${e.message}"))
        }
    }

    /**
     * Reads the installed package's long versionCode, using the PackageInfoFlags overload on
     * Android 13 and later, where the int-flag overload is deprecated.
     */
    private fun getLocalVersionCode(ctx: Context): Long {
        val pm = ctx.packageManager
        val pi: PackageInfo =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(ctx.packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(ctx.packageName, 0)
            }
        return PackageInfoCompat.getLongVersionCode(pi)
    }

    /**
     * Streams the APK into a fixed temporary file, checks it, then renames it to a fixed final
     * name, so each download replaces the previous one. Every failure is reported and returns
     * null, which downloadAndStore treats as a failed download.
     */
    private fun downloadApk(ctx: Context, apkUrl: String): File? {
        return try {
            // The identity Accept-Encoding asks the server to send the body without compression,
            // so the bytes written are the file itself.
            val req = Request.Builder()
                .url(apkUrl)
                .header("User-Agent", UA)
                .header("Accept", "*/*")
                .header("Accept-Encoding", "identity")
                .header("Cache-Control", "no-cache")
                .header("Pragma", "no-cache")
                .build()

            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    ErrorReporter.nonFatal(ctx, "update_apk_http_failed", "apkUrl=$apkUrl http=${resp.code}")
                    return null
                }

                // Uses the app-specific external Downloads folder, or the internal cache when
                // getExternalFilesDir returns null because external storage is unavailable.
                val outDir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: ctx.cacheDir
                if (!outDir.exists()) {
                    if (!outDir.mkdirs()) {
                        ErrorReporter.nonFatal(ctx, "update_dir_create_failed", "dir=${outDir.absolutePath}")
                        return null
                    }
                }

                val tmp = File(outDir, "renvatec_update.tmp")
                val final = File(outDir, "renvatec_update.apk")

                val body = resp.body
                if (body == null) {
                    ErrorReporter.nonFatal(ctx, "update_apk_body_null", "apkUrl=$apkUrl")
                    return null
                }

                // Both streams are closed by use even when copying fails; the exception then
                // reaches the outer catch.
                body.byteStream().use { input ->
                    FileOutputStream(tmp).use { output ->
                        input.copyTo(output)
                        output.flush()
                    }
                }

                if (!tmp.exists()) {
                    ErrorReporter.nonFatal(ctx, "update_apk_tmp_missing", "apkUrl=$apkUrl tmp=${tmp.absolutePath}")
                    return null
                }

                // Files under 1 KiB are rejected, such as a short text reply served with a 200
                // status.
                if (tmp.length() < 1024L) {
                    ErrorReporter.nonFatal(ctx, "update_apk_too_small", "apkUrl=$apkUrl size=${tmp.length()}")
                    tmp.delete()
                    return null
                }

                // Checks the first two bytes for the ZIP signature, since an APK is a ZIP archive;
                // a read error counts as not a ZIP.
                val looksZip = runCatching {
                    tmp.inputStream().use { s ->
                        val b0 = s.read()
                        val b1 = s.read()
                        b0 == 0x50 && b1 == 0x4B // "PK"
                    }
                }.getOrDefault(false)

                if (!looksZip) {
                    ErrorReporter.nonFatal(ctx, "update_apk_not_zip", "apkUrl=$apkUrl size=${tmp.length()}")
                    tmp.delete()
                    return null
                }

                // The old final file is deleted first so the rename has a free target name.
                if (final.exists()) final.delete()
                val ok = tmp.renameTo(final)
                if (!ok) {
                    ErrorReporter.nonFatal(ctx, "update_apk_rename_failed", "tmp=${tmp.absolutePath} out=${final.absolutePath}")
                    tmp.delete()
                    return null
                }

                Log.i("RenvatecUpdate", "apk saved: ${final.absolutePath} size=${final.length()}")
                final
            }
        } catch (e: Exception) {
            ErrorReporter.nonFatal(ctx, "update_apk_download_failed", "apkUrl=$apkUrl err=${e.message}", e)
            null
        }
    }

    /**
     * Hashes the file in 8 KiB chunks, so the whole APK is never held in memory. It returns
     * lower-case hex, for example byte 0x0A as "0a", which matches the lowercased expected value.
     */
    private fun sha256Hex(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(8 * 1024)
            while (true) {
                val r = input.read(buf)
                if (r <= 0) break
                md.update(buf, 0, r)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    // IPv4 addresses first, the rest after them
    private object PreferIpv4Dns : Dns {
        /**
         * Dns.SYSTEM throws UnknownHostException when the name does not resolve, so that failure
         * shows up as an "ex:" attempt or a download error. The reordering keeps the original
         * order within each address family.
         */
        override fun lookup(hostname: String): List<InetAddress> {
            val all = Dns.SYSTEM.lookup(hostname)
            val ipv4 = all.filterIsInstance<Inet4Address>()
            val other = all.filterNot { it is Inet4Address }
            return ipv4 + other
        }
    }
}
