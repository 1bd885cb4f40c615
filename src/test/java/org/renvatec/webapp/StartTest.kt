/*
 * Runs SplashActivity three times against different update manifests and checks which activity it
 * starts, plus the update channel, one entry per unique work name and an empty error queue after
 * the first run.
 */
package org.renvatec.webapp

import android.app.NotificationManager
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val servers = Servers()
    private val app = RuntimeEnvironment.getApplication()

    private fun startedAfterSplash(): String? {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        splash.settle()
        // The next started activity is the splash's choice; only its class name is compared.
        return shadowOf(splash).nextStartedActivity?.component?.className
    }

    @Test
    fun splashOpensTheScreenThatTheUpdateCheckCallsFor() {
        // versionCode 1 matches the installed one that ErrorReportTest reads, so no update is
        // offered and MainActivity opens.
        servers.serve("/update.json" to body("""{"versionCode": 1, "versionName": "1.0", "apkUrl": "http://x/a.apk"}"""))
        assertEquals(MainActivity::class.java.name, startedAfterSplash())
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("renvatec_updates_v2"))
        for (work in listOf("renvatec_update_check", "renvatec_error_upload_periodic")) {
            assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork(work).get().size)
        }
        assertEquals(emptyList<Any>(), queuedReports(app))

        servers.after()
        servers.serve("/update.json" to body("""{"versionCode": 2, "versionName": "2.0", "apkUrl": "http://x/a.apk"}"""))
        // A higher versionCode sends the splash to the install screen.
        assertEquals(UpdateInstallActivity::class.java.name, startedAfterSplash())

        servers.after()
        // With no routes update.json is a 404; the failed check still opens MainActivity and
        // queues one report.
        servers.serve()
        assertEquals(MainActivity::class.java.name, startedAfterSplash())
        assertEquals(listOf("update_check_failed"), queuedReports(app).map { it.getString("title") })
    }
}
