/*
 * Checks MainActivity's WebView behaviour once a site is open: which links leave the app, how load
 * errors are handled, Back navigation and the file chooser. openSite serves a bootstrap whose body
 * is the site URL on the same server, waits for the activity's coroutines and drains the
 * activities started so far, so each test sees only its own. request() and error() are minimal
 * implementations of the WebView callback arguments, and openedExternally() consumes one started
 * intent.
 */
package org.renvatec.webapp

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    @get:Rule val servers = Servers()
    private lateinit var main: MainActivity
    private lateinit var webView: WebView

    @Before
    fun openSite() {
        // lateinit lets the route lambda name the server before serve() returns it; the lambda
        // runs only on a request, after assignment.
        lateinit var s: MockWebServer
        s = servers.serve("/bootstrap" to { MockResponse().setBody(s.url("/site/").toString()) }, "/site/" to body("site"))
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.settle()
        webView = main.findViewById(R.id.webView)
        // The notification permission request.
        shadowOf(main).nextStartedActivityForResult
        // Also drains one started activity, so openedExternally() begins with the test's own
        // intents.
        shadowOf(main).nextStartedActivity
    }

    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun error(code: Int, text: String) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = text
    }

    /**
     * Each call consumes one started intent and returns its data only for ACTION_VIEW, else null.
     */
    private fun openedExternally() = shadowOf(main).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString

    @Test
    fun linksStayInTheWebViewOrGoOutAndLoadErrorsOpenTheFallback() {
        val client = shadowOf(webView).webViewClient
        // false means the WebView loads the page itself and nothing is started outside.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://example.org/page")))
        assertNull(openedExternally())
        for (url in listOf("https://t.me/renvatec", "https://telegram.me/renvatec", "tel:123")) {
            // true means the app took the link and started a view intent for the same URL.
            assertTrue(client.shouldOverrideUrlLoading(webView, request(url)))
            assertEquals(url, openedExternally())
        }

        // A main-frame error for an unsupported scheme passes the failed URL to an outside app.
        client.onReceivedError(webView, request("tg://resolve"), error(android.webkit.WebViewClient.ERROR_UNSUPPORTED_SCHEME, "net::ERR_UNKNOWN_URL_SCHEME"))
        assertEquals("tg://resolve", openedExternally())
        // A sub-resource error (mainFrame = false) is ignored: no report is queued.
        client.onReceivedError(webView, request("https://ads.example/", mainFrame = false), error(-2, "net::ERR_NAME_NOT_RESOLVED"))
        assertEquals(emptyList<String>(), queuedReports(main).map { it.getString("title") })

        // Only a main-frame failure of an ordinary URL switches to the fallback site, queues two
        // reports in this order and shows a snackbar.
        client.onReceivedError(webView, request("https://gone.example/"), error(-2, "net::ERR_NAME_NOT_RESOLVED"))
        // settle() lets the activity's coroutines finish before the loaded URL is read.
        main.settle()
        assertEquals("https://fallback-site.example/", shadowOf(webView).lastLoadedUrl)
        assertEquals(listOf("webview_mainframe_error", "fallback_opened"), queuedReports(main).map { it.getString("title") })
        assertEquals("Открываю резервный сайт.", main.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text)

        shadowOf(webView).pushEntryToHistory("https://site.example/a")
        shadowOf(webView).pushEntryToHistory("https://site.example/b")
        // The first Back goes back within the WebView and keeps the activity; the second, with no
        // earlier page left, finishes it.
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(main.isFinishing)
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun pickedFilesGoBackToThePage() {
        val chrome = shadowOf(webView).webChromeClient
        // Multiple selection of any type; createIntent gives the picker intent that the activity
        // starts for a result.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        val picked = ArrayList<List<String>?>()
        // Each pick opens the chooser anew and answers the request it started with the given
        // result.
        fun pick(resultCode: Int, data: Intent?) {
            assertTrue(chrome.onShowFileChooser(webView, ValueCallback { uris -> picked.add(uris?.map { it.toString() }) }, params))
            shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, resultCode, data)
        }
        // A single pick arrives as intent data, several as ClipData, and a cancel hands null to
        // the callback, which the expected list mirrors.
        pick(Activity.RESULT_OK, Intent().setData(Uri.parse("content://docs/1")))
        val two = ClipData.newRawUri("", Uri.parse("content://docs/1")).apply { addItem(ClipData.Item(Uri.parse("content://docs/2"))) }
        pick(Activity.RESULT_OK, Intent().apply { clipData = two })
        pick(Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf("content://docs/1"), listOf("content://docs/1", "content://docs/2"), null), picked)
    }
}
