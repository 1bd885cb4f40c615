/*
 * Asks for the notification permission at runtime, only on Android 13 and later and only when it
 * is not already granted. The user's answer arrives in the activity's onRequestPermissionsResult
 * with request code REQ_NOTIF.
 */
package org.renvatec.webapp

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object RuntimePerms {
    private const val REQ_NOTIF = 9001

    fun requestNotificationsIfNeeded(activity: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return

        val granted = ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) return

        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            REQ_NOTIF
        )
    }
}
