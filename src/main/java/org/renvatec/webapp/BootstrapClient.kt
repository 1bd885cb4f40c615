/*
 * Resolves startup configuration by requesting each URL in AppConfig.BOOTSTRAP_URLS in list order
 * until one response body parses into a BootstrapConfig. fetchWithDiagnostics runs the loop,
 * tryFetchOnce makes one blocking request and records it as an Attempt, and parseBodyToConfig
 * reads the body as a JSON object or a bare URL. Every attempt is kept in order and returned with
 * either result, ready for formatAttempts.
 */
package org.renvatec.webapp

import android.util.Log
import org.json.JSONObject
import java.net.URI
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

class BootstrapClient {

    /**
     * bodyHead holds at most 200 characters for HTTP errors and blank bodies, the whole trimmed
     * body on a 2xx response, and null when the request threw.
     */
    data class Attempt(
        val idx: Int,
        val url: String,
        val ok: Boolean,
        val durationMs: Long,
        val httpCode: Int? = null,
        val error: String? = null,
        val bodyHead: String? = null
    )

    /**
     * Success lists every attempt up to and including the one that produced the config.
     */
    sealed class BootstrapResult {
        data class Success(
            val config: BootstrapConfig,
            val attempts: List<Attempt>
        ) : BootstrapResult()

        data class Failure(
            val attempts: List<Attempt>
        ) : BootstrapResult()
    }

    /**
     * Connect, read and write each get 3 s, while callTimeout caps the whole call, connection
     * retries and body read included, at 8 s.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .retryOnConnectionFailure(true)
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .writeTimeout(3, TimeUnit.SECONDS)
        .callTimeout(8000, TimeUnit.MILLISECONDS)
        .build()

    /**
     * Tries bootstrap endpoints sequentially and stops at the first success.
     * Returns diagnostics of ALL attempts regardless of success/failure.
     */
    fun fetchWithDiagnostics(): BootstrapResult {
        val attempts = mutableListOf<Attempt>()

        Log.i("RenvatecBootstrap", "Bootstrap start. UA=growerzuser-lsajkwerns-2")

        // Later URLs are contacted only when every earlier one failed or returned a body that gave
        // no config.
        for ((idx, url) in AppConfig.BOOTSTRAP_URLS.withIndex()) {
            val t0 = System.currentTimeMillis()
            val a = tryFetchOnce(idx, url, t0)
            attempts.add(a)

            if (a.ok) {
                // bodyHead is the full body here, since tryFetchOnce keeps it untruncated on a 2xx
                // response.
                val cfg = parseBodyToConfig(a.bodyHead ?: "")
                if (cfg != null) {
                    Log.i("RenvatecBootstrap", "Bootstrap success from [$idx] $url -> siteUrl=${cfg.siteUrl}")
                    return BootstrapResult.Success(cfg, attempts)
                }
                // Rewritten as a failure so the diagnostics show the parse problem; the loop then
                // tries the next URL.
                attempts[attempts.lastIndex] = a.copy(ok = false, error = "parse_failed")
            }
        }

        Log.e("RenvatecBootstrap", "Bootstrap failed: all endpoints failed")
        return BootstrapResult.Failure(attempts)
    }

    /**
     * Renders one line per attempt, such as "#1 <url> -> http=503 http_503 dur=120ms"; body text
     * is cut to 120 characters with newlines flattened, and trim drops the final newline.
     */
    fun formatAttempts(attempts: List<Attempt>): String {
        if (attempts.isEmpty()) return "no_attempts"
        val sb = StringBuilder()
        for (a in attempts) {
            sb.append("#").append(a.idx)
                .append(" ").append(a.url)
                .append(" -> ")
            if (a.ok) {
                sb.append("OK")
                if (a.httpCode != null) sb.append(" http=").append(a.httpCode)
            } else {
                if (a.httpCode != null) sb.append("http=").append(a.httpCode).append(" ")
                sb.append(a.error ?: "error")
            }
            sb.append(" dur=").append(a.durationMs).append("ms")
            if (!a.bodyHead.isNullOrBlank()) {
                sb.append(" bodyHead=").append(a.bodyHead.take(120).replace("\n", " "))
            }
            sb.append("\n")
        }
        return sb.toString().trim()
    }

    private fun tryFetchOnce(idx: Int, url: String, startMs: Long): Attempt {
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", "growerzuser-lsajkwerns-2")
            .header("Accept", "*/*")
            .build()

        return try {
            // use closes the response on every path; the returns inside this inline lambda leave
            // tryFetchOnce directly.
            client.newCall(req).execute().use { resp ->
                val dur = System.currentTimeMillis() - startMs
                val bodyLimit = 200
                // A response body can be read only once, so it is read here and reused for every
                // case below.
                val fullBody = resp.body?.string()?.trim().orEmpty()
                // Truncated copy kept for diagnostics of failed attempts
                val rawBody = fullBody.take(bodyLimit)

                if (!resp.isSuccessful) {
                    Log.e("RenvatecBootstrap", "bootstrap[$idx] http=${resp.code} dur=${dur}ms url=$url head=${rawBody.take(120)}")
                    return Attempt(
                        idx = idx,
                        url = url,
                        ok = false,
                        durationMs = dur,
                        httpCode = resp.code,
                        error = "http_${resp.code}",
                        bodyHead = rawBody
                    )
                }

                if (fullBody.isBlank()) {
                    Log.e("RenvatecBootstrap", "bootstrap[$idx] empty body dur=${dur}ms url=$url")
                    return Attempt(
                        idx = idx,
                        url = url,
                        ok = false,
                        durationMs = dur,
                        httpCode = resp.code,
                        error = "empty_body",
                        bodyHead = rawBody
                    )
                }

                Attempt(
                    idx = idx,
                    url = url,
                    ok = true,
                    durationMs = dur,
                    httpCode = resp.code,
                    bodyHead = fullBody
                )
            }
        } catch (e: Exception) {
            // Network errors and timeouts land here, so the attempt has no HTTP code and no body.
            val dur = System.currentTimeMillis() - startMs
            val msg = "${e.javaClass.simpleName}: ${e.message}"
            Log.e("RenvatecBootstrap", "bootstrap[$idx] failed dur=${dur}ms url=$url err=$msg", e)
            Attempt(
                idx = idx,
                url = url,
                ok = false,
                durationMs = dur,
                error = msg
            )
        }
    }

    private fun parseBodyToConfig(body: String): BootstrapConfig? {
        val text = body.replace("\u0000", "").trim()
        if (text.isBlank()) return null

        // JSON optionnel: { "site_url": "...", "gateways": ["...", "..."] }
        if (text.startsWith("{") && text.endsWith("}")) {
            // A JSON-shaped body never falls back to the plain-text check: an invalid site URL or
            // a parse error returns null here.
            return try {
                val o = JSONObject(text)
                val siteUrl = (o.optString("site_url").ifBlank { o.optString("url") }).trim()
                if (!isValidHttpUrl(siteUrl)) return null

                val gateways = mutableListOf<String>()
                val arr = o.optJSONArray("gateways")
                if (arr != null) {
                    // Invalid gateway entries are dropped without failing the whole config.
                    for (i in 0 until arr.length()) {
                        val g = arr.optString(i).trim()
                        if (isValidHttpUrl(g)) gateways.add(g)
                    }
                }
                BootstrapConfig(siteUrl.trim(), gateways)
            } catch (_: Exception) {
                null
            }
        }

        // plain text URL
        return if (isValidHttpUrl(text)) BootstrapConfig(text.trim(), emptyList()) else null
    }

    private fun isValidHttpUrl(value: String): Boolean {
        return try {
            val u = URI(value)
            (u.scheme?.lowercase() == "https" || u.scheme?.lowercase() == "http") && !u.host.isNullOrBlank()
        } catch (_: Exception) {
            false
        }
    }
}
