/*
 * Keeps one record of the last downloaded APK in private SharedPreferences: each
 * setDownloadedUpdate overwrites it, and a read succeeds only for the exact versionCode while the
 * file still exists.
 */
package org.renvatec.webapp

import android.content.Context
import android.content.SharedPreferences
import java.io.File

/**
 * The APK that UpdateManager downloaded and verified last, for the install screen.
 */
class UpdateStore(ctx: Context) {
    private val prefs: SharedPreferences = ctx.getSharedPreferences("renvatec_update_store", Context.MODE_PRIVATE)

    fun setDownloadedUpdate(path: String, versionCode: Long, versionName: String, sha256: String) {
        // apply() writes to disk later, but getDownloadedApk sees the new values at once.
        prefs.edit()
            .putString("path", path)
            .putLong("version_code", versionCode)
            .putString("version_name", versionName)
            .putString("sha256", sha256)
            .apply()
    }

    /**
     * The stored APK for this versionCode, or null when another version or no file is stored.
     */
    fun getDownloadedApk(versionCode: Long): File? {
        if (prefs.getLong("version_code", -1L) != versionCode) return null
        return prefs.getString("path", null)?.let(::File)?.takeIf { it.isFile }
    }
}
