package org.renvatec.webapp

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Firebase Cloud Messaging receiver.
 *
 * This shows a normal Android notification, and can also trigger internal commands:
 * - cmd=refresh_url   -> requests a bootstrap refresh
 * - cmd=clear_cache   -> clears the cached site URL
 * - cmd=check_update  -> starts a background update check
 */
class RenvatecFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        Log.i("RenvatecPush", "FCM token: $token")
    }

override fun onMessageReceived(message: RemoteMessage) {
    // Commands come from the data payload independently of any notification shown. An unknown or
    // absent cmd does nothing.
    val data = message.data
    val title = message.notification?.title
    Log.i("RenvatecPush", "Push received data=$data notif=$title")


    // Prefer notification payload, fallback to data
    val t = message.notification?.title ?: message.data["title"]
    // Notification fields take priority over the title and body data fields.
    val b = message.notification?.body  ?: message.data["body"]

    // Show notification
    if (!t.isNullOrBlank() || !b.isNullOrBlank()) {
        // Shown when either text is non-blank. A missing title falls back to "Renvatec" and a
        // missing body to an empty string.
        NotificationUtil.showGeneral(this, t ?: "Renvatec", b ?: "")
    }

    // Commands in data payload
    when (message.data["cmd"]) {
            "refresh_url" -> AppCommands.requestBootstrapRefresh(this)
            "clear_cache" -> AppCommands.clearCachedUrl(this)
            "check_update" -> UpdateManager.checkInBackground(this)
        }
    }
}
