/*
 * Drives the error path end to end: ErrorReporter queues JSON files under filesDir, and
 * ErrorUploadWorker, run directly, posts them to the endpoints of the Servers rule. The tests
 * check the report's fields, the order endpoints are tried in, which files stay queued after a
 * failed upload, and that the crash handler chains to the one set before init.
 */
package org.renvatec.webapp

import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ErrorReportTest {
    @get:Rule val servers = Servers()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * doWork() runs inside runBlocking, so no WorkManager scheduling or constraints are involved.
     */
    private fun upload() = runBlocking { TestListenableWorkerBuilder<ErrorUploadWorker>(app).build().doWork() }

    private fun titles() = queuedReports(app).map { it.getString("title") }

    @Test
    fun nonFatalReportReachesTheEndpointWithItsContext() {
        // A single server answering 200 is the only endpoint, so one request carries the report.
        val intake = servers.serve("/report" to status(200))
        UrlCache(app).setLastSiteUrl("https://site.example/")
        AppLog.i("RenvatecTest", "before the failure")
        ErrorReporter.nonFatal(app, "something_failed", "what went wrong")

        // Success together with an empty queue afterwards shows that a delivered report is
        // deleted.
        assertEquals(ListenableWorker.Result.success(), upload())
        val report = JSONObject(intake.takeRequest().body.readUtf8())
        assertEquals("something_failed", report.getString("title"))
        assertEquals("what went wrong", report.getString("message"))
        // The line written through AppLog just before shows that the log tail goes into the
        // report, in AppLog's level/tag format.
        assertTrue(report.getString("logs").contains("I/RenvatecTest: before the failure"))
        // versionCode and versionName come from the installed package through AppVersion.
        assertEquals(1, report.getJSONObject("app").getInt("versionCode"))
        assertEquals("1.0", report.getJSONObject("app").getString("versionName"))
        // siteUrl is what UrlCache held when the report was made.
        assertEquals("https://site.example/", report.getJSONObject("runtime").getString("siteUrl"))
        assertEquals(emptyList<String>(), titles())
    }

    @Test
    fun uploadTriesEndpointsInOrderAndKeepsWhatIsNotDelivered() {
        // Servers are tried in start order: the failing one first, then the one that accepts.
        val down = servers.serve("/report" to status(500))
        val up = servers.serve("/report" to status(200))
        ErrorReporter.nonFatal(app, "first", "")
        assertEquals(ListenableWorker.Result.success(), upload())
        // The 500 server got the report once, and the upload still succeeded through the second.
        assertEquals(1, down.requestCount)
        assertEquals("first", JSONObject(up.takeRequest().body.readUtf8()).getString("title"))

        // A blank file is dropped; a report that no endpoint takes stays for the retry.
        File(app.filesDir, "error_queue/blank.json").writeText(" ")
        // Leaves a gap in modification time between the blank file and the next report, which the
        // queue is sorted by.
        Thread.sleep(10)
        // Shutting the servers down and clearing the setting leaves the 503 server as the only
        // endpoint.
        servers.after()
        servers.serve("/report" to status(503))
        ErrorReporter.nonFatal(app, "second", "")
        // retry() because a report stayed; the blank file must be gone, since titles() would throw
        // parsing " " as JSON.
        assertEquals(ListenableWorker.Result.retry(), upload())
        assertEquals(listOf("second"), titles())

        // An unconfigured list keeps everything.
        servers.after()
        // With the setting cleared the placeholder server list is used, which the upload treats as
        // unconfigured.
        assertEquals(ListenableWorker.Result.retry(), upload())
        assertEquals(listOf("second"), titles())
    }

    @Test
    fun crashIsQueuedAndHandedToThePreviousHandler() {
        val original = Thread.getDefaultUncaughtExceptionHandler()
        var handedOn: Throwable? = null
        try {
            // A handler installed before init, which ErrorReporter's handler must hand the crash
            // on to.
            Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
            ErrorReporter.init(app)
            val crash = IllegalStateException("boom")
            // Calling the installed handler directly raises no exception on the test thread.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
            // assertSame checks that the very same Throwable is forwarded, not a wrapper.
            assertSame(crash, handedOn)
            val report = queuedReports(app).single()
            assertEquals("crash", report.getString("type"))
            assertTrue(report.getString("stacktrace").contains("IllegalStateException: boom"))
        } finally {
            // Restored, so the handler replaced by init does not carry into other tests.
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }
}
