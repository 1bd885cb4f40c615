/*
 * Shared helpers for the Robolectric tests: local servers whose URLs reach AppConfig through its
 * system property, response factories, a ready update, waiting on the main looper, reading the
 * error queue and marking the network as validated. A test must serve before the code under test
 * reads AppConfig, because the property is rewritten on each serve.
 */
package org.renvatec.webapp

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

/** Local servers for a test, reached through AppConfig's setting, in the order they were started. */
class Servers : ExternalResource() {
    /**
     * Start order is endpoint order, because the property lists servers in this order.
     */
    private val started = ArrayList<MockWebServer>()

    fun serve(vararg routes: Pair<String, () -> MockResponse>): MockWebServer {
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            // Routes match the encoded path only, without the query; unknown paths get 404.
            override fun dispatch(request: RecordedRequest) =
                routes.toMap()[request.requestUrl!!.encodedPath]?.invoke() ?: MockResponse().setResponseCode(404)
        }
        server.start()
        started.add(server)
        // Rewritten on every serve so the property lists all servers started so far, the first one
        // first.
        System.setProperty("renvatec.servers", started.joinToString(",") { it.url("").toString() })
        return server
    }

    /**
     * Public so a test can reset servers midway and then serve new ones that alone make up the
     * setting.
     */
    public override fun after() {
        System.clearProperty("renvatec.servers")
        started.forEach { it.shutdown() }
        started.clear()
    }
}

/**
 * Each returns a factory, so every request gets a new MockResponse.
 */
fun body(text: String) = { MockResponse().setBody(text) }
fun bytes(data: ByteArray) = { MockResponse().setBody(Buffer().write(data)) }
fun status(code: Int) = { MockResponse().setResponseCode(code) }

/** An APK as UpdateManager takes it: a zip's first bytes and at least 1 KiB. */
val APK = ByteArray(2048).also { it[0] = 0x50; it[1] = 0x4B }

/** Serves an update manifest for versionCode with the APK beside it, and any more routes. */
fun Servers.serveUpdate(versionCode: Long, sha256: String, vararg more: Pair<String, () -> MockResponse>): MockWebServer {
    // lateinit lets the manifest name the APK URL on the same server, known only after start; the
    // manifest is built on each request.
    lateinit var s: MockWebServer
    // versionName is the versionCode followed by ".0", so 2 gives "2.0".
    val manifest = { """{"versionCode": $versionCode, "versionName": "$versionCode.0", "apkUrl": "${s.url("/app.apk")}", "sha256": "$sha256"}""" }
    s = serve("/update.json" to { MockResponse().setBody(manifest()) }, "/app.apk" to bytes(APK), *more)
    return s
}

/** Runs the main looper until busy() turns false, at most 30 s. */
fun settle(busy: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    do {
        // idle() runs all due main-looper tasks; the sleep gives background threads time to post
        // more.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    } while (busy() && System.currentTimeMillis() < end)
    shadowOf(Looper.getMainLooper()).idle()
}

/** Waits until the coroutines the activity launched are done. */
fun ComponentActivity.settle() = settle { lifecycleScope.coroutineContext[Job]!!.children.any { it.isActive } }

/** The reports in ErrorReporter's queue, oldest first. */
fun queuedReports(ctx: Context): List<JSONObject> =
    File(ctx.filesDir, "error_queue").listFiles().orEmpty().sortedBy { it.lastModified() }.map { JSONObject(it.readText()) }

/** Robolectric's network has no validated capability, and WorkManager waits for one. */
fun goOnline(ctx: Context) {
    val cm = ctx.getSystemService(ConnectivityManager::class.java)
    val online = ShadowNetworkCapabilities.newInstance()
    // Both INTERNET and VALIDATED are set on the active network.
    shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, online)
}
