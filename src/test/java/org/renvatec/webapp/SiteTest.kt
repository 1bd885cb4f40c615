/*
 * Checks which URL MainActivity loads after bootstrap: the first gateway that answers, the site
 * URL when a HEAD probe is refused but GET works, and the fallback with two queued reports when no
 * bootstrap succeeds.
 */
package org.renvatec.webapp

import android.webkit.WebView
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SiteTest {
    @get:Rule val servers = Servers()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Each call builds a new MainActivity and waits for its coroutines before reading the
     * WebView's last loaded URL.
     */
    private fun openedUrl(): String? {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.settle()
        return shadowOf(main.findViewById<WebView>(R.id.webView)).lastLoadedUrl
    }

    @Test
    fun bootstrapPicksTheFirstLiveGatewayAndCachesIt() {
        lateinit var s: MockWebServer
        // The dead gateway answers 503 and is listed first, so ending on /live/ shows gateways are
        // probed in order and dead ones skipped.
        s = servers.serve(
            "/bootstrap" to { MockResponse().setBody("""{"site_url": "${s.url("/site/")}", "gateways": ["${s.url("/dead/")}", "${s.url("/live/")}"]}""") },
            "/dead/" to status(503),
            "/live/" to body("live"),
        )
        assertEquals(s.url("/live/").toString(), openedUrl())
        assertEquals(s.url("/live/").toString(), UrlCache(app).getLastSiteUrl())
    }

    @Test
    fun siteUrlIsCheckedWithGetWhenHeadIsRefused() {
        // Started with no routes, then given a dispatcher that answers by path and method.
        val s = servers.serve()
        s.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when {
                request.path == "/bootstrap" -> MockResponse().setBody(s.url("/site/").toString())
                // 405 to HEAD makes the check fall back to GET, which succeeds.
                request.method == "HEAD" -> MockResponse().setResponseCode(405)
                else -> MockResponse().setBody("site")
            }
        }
        assertEquals(s.url("/site/").toString(), openedUrl())
    }

    @Test
    fun noBootstrapAndNoCacheOpensTheFallbackSite() {
        // A server with no routes answers 404 to bootstrap, and a fresh test has nothing in
        // UrlCache.
        servers.serve()
        assertEquals("https://fallback-site.example/", openedUrl())
        assertEquals(listOf("bootstrap_failed", "fallback_opened"), queuedReports(app).map { it.getString("title") })
    }
}
