/*
 * Hosts a WebView whose site address is resolved at startup. onCreate shows any cached address at
 * once, then refreshSiteUrl fetches bootstrap config off the main thread, picks a gateway or site
 * URL, checks that it answers, caches it and loads it. Failures along that path call loadFallback,
 * which the fallbackTriggered flag limits to one run per activity instance. Page file pickers go
 * through fileChooserLauncher, with the WebView's pending callback kept in fileChooserCallback
 * until a result, a new request or onDestroy answers it. Links with a non-http scheme, and
 * Telegram hosts, are handed to external apps.
 */
package org.renvatec.webapp

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

class MainActivity : AppCompatActivity() {
    /**
     * Holds the last resolved site address: read in onCreate and refreshSiteUrl, and written only
     * after that address passes the reachability check.
     */
    private val prefs by lazy { UrlCache(this) }
    val bootstrapClient by lazy { BootstrapClient() }

    private lateinit var rootView: View
    private lateinit var webView: WebView
    private lateinit var progress: ProgressBar
    private lateinit var swipeRefresh: SwipeRefreshLayout

    /**
     * The WebView expects each chooser callback to be answered exactly once, with null meaning
     * nothing was picked; at most one is held here at a time.
     */
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Set on the first loadFallback call and never reset, so the fallback page opens at most once
     * per activity instance.
     */
    private var fallbackTriggered = false

    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val callback = fileChooserCallback ?: return@registerForActivityResult
        // Cleared before delivering, so a chooser request made afterwards starts from an empty
        // slot.
        fileChooserCallback = null

        val uris = extractUris(result.resultCode, result.data)
        // Grants are persisted only when something was actually picked.
        if (!uris.isNullOrEmpty()) tryPersistUriPermissions(uris)
        callback.onReceiveValue(uris?.toTypedArray())
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        rootView = findViewById(R.id.root)
        webView = findViewById(R.id.webView)
        progress = findViewById(R.id.progress)
        swipeRefresh = findViewById(R.id.swipeRefresh)

        NotificationUtil.ensureChannels(this)
        RuntimePerms.requestNotificationsIfNeeded(this)
        WindowCompat.setDecorFitsSystemWindows(window, true)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.show(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars())
        controller.isAppearanceLightStatusBars = true
        controller.isAppearanceLightNavigationBars = true

        // Back steps through the WebView's history first and closes the activity only when there
        // is no earlier page.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) webView.goBack() else finish()
            }
        })

        swipeRefresh.setOnRefreshListener { webView.reload() }
        // Passing -1 asks whether the page can still scroll up, so the pull-to-refresh gesture
        // starts only when the page is at its top.
        swipeRefresh.setOnChildScrollUpCallback { _, _ -> webView.canScrollVertically(-1) }
        swipeRefresh.setProgressViewOffset(false, dp(12), dp(72))

        setupWebView()

        // The cached address is shown before any network work so a page appears quickly;
        // refreshSiteUrl may replace it once bootstrap finishes.
        prefs.getLastSiteUrl()?.takeIf { it.isNotBlank() }?.let { cached ->
            AppLog.i("Renvatec", "Loading cached URL: $cached")
            webView.loadUrl(cached)
        }

        refreshSiteUrl()
    }

    override fun onDestroy() {
        // Answering with null here stops the WebView from waiting on a chooser that can no longer
        // return.
        fileChooserCallback?.onReceiveValue(null)
        fileChooserCallback = null
        super.onDestroy()
    }

    /**
     * Converts dp to pixels, truncating the fraction; with density 2.75, dp(12) gives 33.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    private fun isTelegramUrl(uri: Uri): Boolean {
        val host = uri.host?.lowercase().orEmpty()
        // A URI with no host also returns true, so it is sent to an external app as well.
        return host.isEmpty() || host == "telegram.me" || host == "t.me" || host.endsWith(".t.me")
    }

    private fun openExternal(uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            // Clearing the component and selector leaves only the action, category and data to
            // choose the target app.
            component = null
            selector = null
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            ErrorReporter.nonFatal(this, "open_external_failed", "uri=$uri err=${e.message}", e)
        } catch (e: Exception) {
            ErrorReporter.nonFatal(this, "open_external_failed", "uri=$uri err=${e.message}", e)
        }
    }

    private fun extractUris(resultCode: Int, data: Intent?): List<Uri>? {
        // Only a non-OK result with no data yields null here; a non-OK result that carries data is
        // still parsed.
        if (resultCode != RESULT_OK && data == null) return null

        val uris = ArrayList<Uri>()
        data?.data?.let { uris.add(it) }
        val clip = data?.clipData
        if (clip != null) {
            for (i in 0 until clip.itemCount) {
                clip.getItemAt(i)?.uri?.let { uris.add(it) }
            }
        }
        // dataString is consulted only when neither data nor clipData produced a URI.
        if (uris.isEmpty()) {
            data?.dataString?.takeIf { it.isNotBlank() }?.let { s ->
                try { uris.add(Uri.parse(s)) } catch (_: Throwable) {}
            }
        }

        // distinct drops the repeat when data and clipData name the same file; an empty list
        // becomes null, which the WebView reads as no selection.
        return uris.distinct().ifEmpty { null }
    }

    private fun tryPersistUriPermissions(uris: List<Uri>) {
        for (uri in uris) {
            // Persistable grants exist only for content URIs, so other schemes are skipped.
            if (uri.scheme != "content") continue
            try {
                // The call throws when the provider gave no persistable grant; that error is
                // swallowed and the file is still delivered for this session.
                contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (_: Throwable) {
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadsImagesAutomatically = true
            useWideViewPort = true
            loadWithOverviewMode = true
            cacheMode = WebSettings.LOAD_DEFAULT
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            allowFileAccess = true
            allowContentAccess = true
            userAgentString = "growerzuser-lsajkwerns-2"
        }
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, true)
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // Progress 0 and 100 hide the bar, so it shows only while a load is under way.
                progress.visibility = if (newProgress in 1..99) View.VISIBLE else View.GONE
                progress.progress = newProgress
            }

            override fun onShowFileChooser(
                view: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // Any earlier pending request is cancelled first so no callback is left unanswered
                // when it is replaced.
                fileChooserCallback?.onReceiveValue(null)
                fileChooserCallback = filePathCallback

                try {
                    val intent = fileChooserParams.createIntent().apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                    }
                    fileChooserLauncher.launch(intent)
                    // Returning true tells the WebView the result will arrive through
                    // filePathCallback.
                    return true
                } catch (e: ActivityNotFoundException) {
                    ErrorReporter.nonFatal(this@MainActivity, "filechooser_not_found", e.message ?: "ActivityNotFoundException", e)
                    fileChooserCallback = null
                    filePathCallback.onReceiveValue(null)
                } catch (e: Exception) {
                    ErrorReporter.nonFatal(this@MainActivity, "filechooser_failed", e.message ?: "unknown", e)
                    fileChooserCallback = null
                    filePathCallback.onReceiveValue(null)
                }
                // Reached only after an error path has already answered the callback with null.
                return false
            }
        }

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val uri = request?.url ?: return false
                val scheme = uri.scheme?.lowercase().orEmpty()

                // Returning true after handing off keeps the WebView from trying to load a scheme
                // it cannot handle.
                if (scheme != "http" && scheme != "https") {
                    openExternal(uri)
                    return true
                }

                if (isTelegramUrl(uri)) {
                    openExternal(uri)
                    return true
                }

                // False lets the WebView load ordinary http and https pages itself.
                return false
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // Ends the pull-to-refresh spinner once a load completes.
                swipeRefresh.isRefreshing = false
                super.onPageFinished(view, url)
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Errors for images, scripts and other subresources are ignored; only a failed
                // page load reacts.
                if (request?.isForMainFrame == true) {
                    swipeRefresh.isRefreshing = false
                    val failedUrl = request.url?.toString().orEmpty()
                    val desc = error?.description?.toString().orEmpty().ifBlank { "unknown" }
                    val details = "WebView error: $desc"
                    // Unsupported schemes are handed to an external app instead of showing an error
                    if (error?.errorCode == ERROR_UNSUPPORTED_SCHEME || details.contains("ERR_UNKNOWN_URL_SCHEME", ignoreCase = true)) {
                        request.url?.let { openExternal(it) }
                        return
                    }
                    Snackbar.make(rootView, details, Snackbar.LENGTH_LONG).show()
                    ErrorReporter.nonFatal(this@MainActivity, "webview_mainframe_error", "$details url=$failedUrl")
                    // The fallback runs at most once per activity instance, so a failing fallback
                    // page does not loop.
                    loadFallback("mainframe_error: $details, url=$failedUrl")
                }
            }
        }
    }

    private fun refreshSiteUrl() {
        lifecycleScope.launch {
            val cached = prefs.getLastSiteUrl().orEmpty()
            // The network fetch runs on the IO dispatcher; the rest of the coroutine returns to
            // the main thread to touch views.
            val bootstrapResult = withContext(Dispatchers.IO) { bootstrapClient.fetchWithDiagnostics() }
            val config = when (bootstrapResult) {
                is BootstrapClient.BootstrapResult.Failure -> {
                    val details = bootstrapClient.formatAttempts(bootstrapResult.attempts)
                    val msg = if (cached.isNotBlank()) {
                        "Bootstrap failed, using cache.\n$details"
                    } else {
                        "Bootstrap failed, no cache.\n$details"
                    }
                    Snackbar.make(rootView, "Не удалось обновить адрес. Открываю как есть.", Snackbar.LENGTH_LONG).show()
                    ErrorReporter.nonFatal(this@MainActivity, "bootstrap_failed", msg)
                    // The fallback is used only when nothing can be shown: no cached address and
                    // no page loaded yet.
                    if (cached.isBlank() && webView.url.isNullOrBlank()) {
                        loadFallback("bootstrap_failed_no_cache:\n$msg")
                    }
                    return@launch
                }
                is BootstrapClient.BootstrapResult.Success -> {
                    // Success can still include failed attempts; these are reported without
                    // changing the outcome.
                    if (bootstrapResult.attempts.any { !it.ok }) {
                        val partial = bootstrapClient.formatAttempts(bootstrapResult.attempts)
                        ErrorReporter.nonFatal(this@MainActivity, "bootstrap_partial", partial)
                    }
                    bootstrapResult.config
                }
            }

            val gateway = if (config.gateways.isEmpty()) {
                null
            } else {
                withContext(Dispatchers.IO) { GatewaySelector.pickBest(config.gateways) }
            }
            // A usable gateway wins; config.siteUrl is used when no gateway was picked or it is
            // not an http(s) address.
            val resolved = sanitizeHttpUrl(gateway) ?: sanitizeHttpUrl(config.siteUrl)
            if (resolved.isNullOrBlank()) {
                loadFallback("resolved_url_empty_or_invalid: gateway=$gateway siteUrl=${config.siteUrl}")
                return@launch
            }

            val reachable = withContext(Dispatchers.IO) { isUrlReachable(resolved) }
            if (!reachable) {
                loadFallback("resolved_url_unreachable: $resolved (gateway=$gateway siteUrl=${config.siteUrl})")
                return@launch
            }

            // Caching only after the check means an address that does not answer is never stored
            // for the next launch.
            prefs.setLastSiteUrl(resolved)

            val current = webView.url.orEmpty()
            // Skips reloading when the WebView already shows the same address, which avoids a
            // reload after the cached address loaded in onCreate.
            if (current.isNotBlank() && sameUrl(current, resolved)) return@launch
            webView.loadUrl(resolved)
        }
    }

    private fun sanitizeHttpUrl(raw: String?): String? {
        val url = raw?.trim().orEmpty()
        if (url.isBlank()) return null
        if (!url.startsWith("http://", ignoreCase = true) && !url.startsWith("https://", ignoreCase = true)) return null
        return url
    }

    private fun requestStatus(url: String, method: String): Int {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.instanceFollowRedirects = true
        conn.connectTimeout = 4000
        conn.readTimeout = 4000
        conn.requestMethod = method
        // The same user agent string the WebView sends, so the check looks like the page requests.
        conn.setRequestProperty("User-Agent", "growerzuser-lsajkwerns-2")

        return try {
            conn.connect()
            conn.responseCode
        } finally {
            conn.disconnect()
        }
    }

    // Tries HEAD first and retries with GET when the server rejects HEAD (405)
    fun isUrlReachable(url: String): Boolean {
        return try {
            // Because redirects are followed, a 301 to a live page counts by its final status;
            // timeouts and other I/O errors fall to the catch and count as unreachable.
            val code = requestStatus(url, "HEAD")
            if (code in 200..399) {
                true
            } else if (code == 405) {
                val code2 = requestStatus(url, "GET")
                code2 in 200..399
            } else {
                false
            }
        } catch (_: Exception) {
            false
        }
    }

    private fun loadFallback(reason: String) {
        if (fallbackTriggered) return
        fallbackTriggered = true

        val current = webView.url.orEmpty()
        // If the fallback page is already showing, nothing is reloaded, but the flag stays set.
        if (current.isNotBlank() && sameUrl(current, "https://fallback-site.example/")) return

        Snackbar.make(rootView, "Открываю резервный сайт.", Snackbar.LENGTH_LONG).show()
        ErrorReporter.nonFatal(this, "fallback_opened", reason)
        webView.loadUrl("https://fallback-site.example/")
    }

    private fun sameUrl(a: String, b: String): Boolean {
        return a.trimEnd('/') == b.trimEnd('/')
    }
}
