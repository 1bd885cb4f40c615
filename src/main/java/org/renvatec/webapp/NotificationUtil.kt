/*
 * Posts app notifications on two high-importance channels: general messages that open MainActivity
 * and update-ready messages that open UpdateInstallActivity. Each show method first calls
 * ensureChannels, then wraps its target activity in an immutable PendingIntent, builds a big-text
 * notification and posts it through NotificationManagerCompat. The two paths use different
 * channels, request codes, icons and notification ids, so they never replace each other's
 * notification or content intent.
 */
package org.renvatec.webapp

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.provider.Settings

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

object NotificationUtil {

    private const val CH_GENERAL = "renvatec_general_v2"
    private const val CH_UPDATES = "renvatec_updates_v2"

    /**
     * Creating a channel whose id already exists keeps the user's settings for it, so the show
     * methods can call this before every post without overriding changes the user made.
     */
    fun ensureChannels(ctx: Context) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val soundUri = Settings.System.DEFAULT_NOTIFICATION_URI

        val audioAttrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        val general = NotificationChannel(
            CH_GENERAL,
            "Renvatec",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "General notifications"
            enableVibration(true)
            setSound(soundUri, audioAttrs)
            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
            setShowBadge(true)
        }

        val updates = NotificationChannel(
            CH_UPDATES,
            "Renvatec Updates",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Update notifications"
            enableVibration(true)
            setSound(soundUri, audioAttrs)
            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
            setShowBadge(true)
        }

        nm.createNotificationChannel(general)
        nm.createNotificationChannel(updates)
    }

    fun showGeneral(ctx: Context, title: String, body: String) {
        ensureChannels(ctx)

        val intent = Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Request code 1 keeps this PendingIntent apart from the update one, which uses 2.
        // FLAG_UPDATE_CURRENT updates an existing matching PendingIntent instead of creating
        // another.
        val pending = PendingIntent.getActivity(
            ctx,
            1,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Where channels exist, importance, sound and vibration come from CH_GENERAL. The priority
        // and defaults set below apply only on older systems.
        val n = NotificationCompat.Builder(ctx, CH_GENERAL)
            .setSmallIcon(android.R.drawable.stat_notify_more)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setPriority(NotificationCompat.PRIORITY_HIGH) // heads-up
            .setDefaults(NotificationCompat.DEFAULT_ALL)    // sound + vibrate + lights
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()

        // The id is the current millisecond count modulo 100000; for example, a time ending in
        // 123456 gives 23456. Successive general notifications therefore usually stack instead of
        // replacing one another.
        NotificationManagerCompat.from(ctx).notify((System.currentTimeMillis() % 100000).toInt(), n)
    }

    fun showUpdateReady(ctx: Context, title: String, body: String) {
        ensureChannels(ctx)

        val intent = Intent(ctx, UpdateInstallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val pending = PendingIntent.getActivity(
            ctx,
            2,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val n = NotificationCompat.Builder(ctx, CH_UPDATES)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()

        // A fixed id means a newer update-ready notification replaces the previous one rather than
        // stacking.
        NotificationManagerCompat.from(ctx).notify(20001, n)
    }
}
