/*
 * Feeds data bundles to RenvatecFirebaseMessagingService through a RemoteMessage built from a
 * Bundle, then checks the notifications posted and what each command leaves in UrlCache and
 * UpdateStore. One server carries both the update manifest and the bootstrap for the command test.
 */
package org.renvatec.webapp

import android.app.NotificationManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    @get:Rule val servers = Servers()
    private val app = RuntimeEnvironment.getApplication()
    private val service = Robolectric.buildService(RenvatecFirebaseMessagingService::class.java).create().get()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun receive(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } }))

    @Test
    fun messagesWithATitleOrBodyShowANotification() {
        receive("gcm.n.e" to "1", "gcm.n.title" to "Новости", "gcm.n.body" to "Сайт обновлён")
        // Notification ids come from the clock's milliseconds.
        Thread.sleep(5)
        receive("body" to "Только данные")
        // An unknown command with no title or body posts nothing, so the count stays at two, and a
        // body alone is shown under a default title.
        receive("cmd" to "unknown")
        assertEquals(2, notifications.size())
        assertEquals(
            setOf("Новости: Сайт обновлён", "Renvatec: Только данные"),
            notifications.allNotifications.map { "${it.extras.getString("android.title")}: ${it.extras.getString("android.text")}" }.toSet(),
        )
    }

    @Test
    fun commandsRefreshOrClearTheSiteUrlAndCheckForUpdates() {
        lateinit var s: MockWebServer
        s = servers.serveUpdate(2, "", "/bootstrap" to { MockResponse().setBody(s.url("/site/").toString()) })
        receive("cmd" to "refresh_url")
        // refresh_url works on its own thread, so the test waits until the cache is written.
        settle { UrlCache(app).getLastSiteUrl() == null }
        assertEquals(s.url("/site/").toString(), UrlCache(app).getLastSiteUrl())

        receive("cmd" to "clear_cache")
        // clear_cache acts at once, with no wait needed.
        assertEquals("", UrlCache(app).getLastSiteUrl())

        receive("cmd" to "check_update")
        // check_update downloads in the background; the wait ends once notification 20001 appears.
        settle { notifications.getNotification(20001) == null }
        assertEquals("Доступно обновление 2.0", notifications.getNotification(20001).extras.getString("android.title"))
        // The downloaded APK is kept under versionCode 2, which the install screen looks up.
        assertEquals(true, UpdateStore(app).getDownloadedApk(2)?.isFile)
    }
}
