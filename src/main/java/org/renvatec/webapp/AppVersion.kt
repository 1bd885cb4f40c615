/*
 * Asks PackageManager afresh on each call; the long code comes via PackageInfoCompat, and a
 * missing name becomes an empty string.
 */
package org.renvatec.webapp

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat

/**
 * Version of the installed package, for error reports.
 */
object AppVersion {
    @Suppress("DEPRECATION")
    private fun info(ctx: Context) = ctx.packageManager.getPackageInfo(ctx.packageName, 0)

    fun versionName(ctx: Context): String = info(ctx).versionName.orEmpty()

    fun versionCode(ctx: Context): Long = PackageInfoCompat.getLongVersionCode(info(ctx))
}
