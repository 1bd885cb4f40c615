/*
 * Robolectric tests for the in-app update flow. Each test has the Servers rule serve an update
 * manifest and APK, then drives UpdateInstallActivity, UpdateWorker, UpdateDiagnosticsActivity,
 * UpdateManager.checkForUpdate or UpdateGate against it. UpdateGate and UpdateStore keep their
 * state across calls within one test, so later steps see earlier snoozes, pending marks and stored
 * APKs.
 */
package org.renvatec.webapp

import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import android.widget.TextView
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val servers = Servers()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Lowercase hex SHA-256 of APK, two digits per byte (a byte 0x0a becomes "0a"), so the served
     * manifest's hash matches the served APK.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(APK).joinToString("") { "%02x".format(it) }

    /**
     * Every call builds a fresh activity, so a second open sees only what UpdateGate stored during
     * the first.
     */
    private fun openInstallScreen() =
        Robolectric.buildActivity(UpdateInstallActivity::class.java).setup().get().also { it.settle() }

    @Test
    fun installScreenHandsTheApkToTheInstallerOrSnoozesTheVersion() {
        val server = servers.serveUpdate(2, sha)
        val screen = openInstallScreen()
        assertEquals("Доступно обновление 2.0", screen.findViewById<TextView>(R.id.updateTitle).text)

        // Allow sends the user to the unknown-sources settings screen for this app's own package.
        screen.findViewById<TextView>(R.id.btnAllow).performClick()
        val allow = shadowOf(screen).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, allow.action)
        assertEquals("package:${app.packageName}", allow.dataString)

        // Install is pressed twice so the second hand-off must reuse the APK the first one stored.
        repeat(2) {
            screen.findViewById<TextView>(R.id.btnInstall).performClick()
            screen.settle()
            val install = shadowOf(screen).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("application/vnd.android.package-archive", install.type)
            assertEquals("org.renvatec.webapp.fileprovider", install.data!!.authority)
            assertTrue(install.data!!.path!!.endsWith("/renvatec_update.apk"))
            assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        }
        // The second install took the stored APK: the APK was fetched once, beside two manifest checks.
        assertEquals(2, server.requestCount)
        // Handing the APK to the installer leaves version 2 marked as pending install.
        assertTrue(UpdateGate(app).isPendingInstall(2))

        // Skip snoozes the offered version and continues into MainActivity.
        screen.findViewById<TextView>(R.id.btnSkip).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        // A snoozed version goes straight on into the app.
        val again = openInstallScreen()
        assertTrue(again.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test
    fun workerStoresTheVerifiedApkAndPostsUpdateReady() = runBlocking {
        // The uppercase hash still passes, so the worker compares hashes without regard to case.
        servers.serveUpdate(2, sha.uppercase())
        assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder<UpdateWorker>(app).build().doWork())
        assertArrayEquals(APK, UpdateStore(app).getDownloadedApk(2)!!.readBytes())
        // The ready notification, posted under id 20001, opens the install screen when tapped.
        val ready = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(20001)
        assertEquals(UpdateInstallActivity::class.java.name, shadowOf(ready.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun apkWithAnotherSha256IsDroppedReportedAndRetried() = runBlocking {
        // A 64-character hash, the length of a SHA-256 hex string, that differs from the APK's own
        // hash.
        servers.serveUpdate(2, "0".repeat(64))
        // A mismatch yields retry, keeps no file for version 2, and queues exactly one report
        // titled update_sha_mismatch.
        assertEquals(ListenableWorker.Result.retry(), TestListenableWorkerBuilder<UpdateWorker>(app).build().doWork())
        assertNull(UpdateStore(app).getDownloadedApk(2))
        assertEquals(listOf("update_sha_mismatch"), queuedReports(app).map { it.getString("title") })
    }

    @Test
    fun diagnosticsListEveryManifestUrlTried() {
        // The first server serves nothing and answers 404; the second serves a version 1 manifest
        // with an empty hash.
        val dead = servers.serve()
        val live = servers.serveUpdate(1, "")
        val screen = Robolectric.buildActivity(UpdateDiagnosticsActivity::class.java).setup().get()
        screen.settle()
        val text = screen.findViewById<TextView>(R.id.diagText).text.toString()
        // Attempts are numbered in the order tried, and the summary counts successes and failures
        // across them.
        assertTrue(text, text.startsWith("NO UPDATE\n\nupdate_manifest: ok=1 fail=1"))
        assertTrue(text, text.contains("1) url=${dead.url("/update.json")} ok=false http=404"))
        assertTrue(text, text.contains("2) url=${live.url("/update.json")} ok=true http=200"))
    }

    @Test
    fun manifestCheckSkipsInvalidManifestsAndTriesTheLastGoodUrlFirst() = runBlocking {
        // A manifest with only versionCode fails validation as invalid_json_fields, and the check
        // moves on to the next URL.
        val invalid = servers.serve("/update.json" to body("""{"versionCode": 3}"""))
        val good = servers.serveUpdate(2, "")
        val first = UpdateManager.checkForUpdate(app) as UpdateManager.CheckResult.UpdateAvailable
        assertEquals(2L, first.remote.versionCode)
        assertEquals("invalid_json_fields", first.diagnostics.attempts[0].error)

        // The second check asks the good URL first and stops there, so the invalid server still
        // has one request.
        UpdateManager.checkForUpdate(app) as UpdateManager.CheckResult.UpdateAvailable
        assertEquals(1, invalid.requestCount)
        assertEquals(2, good.requestCount)

        servers.after()
        // With only an unparsable manifest left, the check ends in Error with reason
        // manifest_fetch_failed.
        servers.serve("/update.json" to body("not json"))
        assertEquals("manifest_fetch_failed", (UpdateManager.checkForUpdate(app) as UpdateManager.CheckResult.Error).reason)
    }

    @Test
    fun snoozeAndPendingInstallHoldForTheirVersionOnly() {
        val gate = UpdateGate(app)
        // Snooze and the pending mark are tied to one version code, so version 3 is unaffected.
        gate.snooze(2)
        gate.setPendingInstall(2)
        assertTrue(gate.isSnoozed(2) && gate.isPendingInstall(2))
        assertFalse(gate.isSnoozed(3) || gate.isPendingInstall(3))
        // A zero-hour snooze lifts the snooze, and clearPendingInstall takes no version argument.
        gate.snooze(2, hours = 0)
        gate.clearPendingInstall()
        assertFalse(gate.isSnoozed(2) || gate.isPendingInstall(2))
    }
}
