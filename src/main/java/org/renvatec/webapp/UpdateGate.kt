/*
 * Persists two per-version markers in private preferences, each holding one version code and a
 * timestamp. Setting either marker for another version replaces the earlier one.
 */
package org.renvatec.webapp

import android.content.Context
import android.content.SharedPreferences

/**
 * UpdateGate stores:
 * - snooze (for a specific versionCode, 24h by default)
 * - pending install marker for a specific versionCode
 */
class UpdateGate(ctx: Context) {

    private val prefs: SharedPreferences =
        ctx.getSharedPreferences("renvatec_update_gate", Context.MODE_PRIVATE)

    private companion object {
        private const val KEY_SNOOZE_CODE = "snooze_code"
        private const val KEY_SNOOZE_UNTIL = "snooze_until"

        private const val KEY_PENDING_CODE = "pending_code"
        private const val KEY_PENDING_AT = "pending_at"
    }

    // ---------- snooze ----------

    fun isSnoozed(versionCode: Long): Boolean {
        // With nothing stored, the defaults of -1 and 0 make sure no version code matches and no
        // deadline lies ahead.
        val code = prefs.getLong(KEY_SNOOZE_CODE, -1L)
        val until = prefs.getLong(KEY_SNOOZE_UNTIL, 0L)
        return code == versionCode && System.currentTimeMillis() < until
    }

    fun snooze(versionCode: Long, hours: Int = 24) {
        // The Long factors keep the product from overflowing Int; the default 24 hours adds
        // 86,400,000 ms.
        val until = System.currentTimeMillis() + hours * 60L * 60L * 1000L
        prefs.edit()
            .putLong(KEY_SNOOZE_CODE, versionCode)
            .putLong(KEY_SNOOZE_UNTIL, until)
            .apply()
    }

    fun clearSnooze() {
        prefs.edit()
            .remove(KEY_SNOOZE_CODE)
            .remove(KEY_SNOOZE_UNTIL)
            .apply()
    }

    // ---------- pending install ----------

    fun setPendingInstall(versionCode: Long) {
        prefs.edit()
            .putLong(KEY_PENDING_CODE, versionCode)
            .putLong(KEY_PENDING_AT, System.currentTimeMillis())
            .apply()
    }

    /**
     * Pending is valid only for a limited time (10 minutes).
     */
    fun isPendingInstall(versionCode: Long): Boolean {
        // Only the version that was marked counts; a different code returns false regardless of
        // age.
        val code = prefs.getLong(KEY_PENDING_CODE, -1L)
        if (code != versionCode) return false

        val at = prefs.getLong(KEY_PENDING_AT, 0L)
        if (at <= 0L) return false

        val ageMs = System.currentTimeMillis() - at
        // Ten minutes is 600,000 ms. A marker set earlier than that is treated as stale, though it
        // stays stored until clearPendingInstall.
        return ageMs < 10L * 60L * 1000L
    }

    fun clearPendingInstall() {
        prefs.edit()
            .remove(KEY_PENDING_CODE)
            .remove(KEY_PENDING_AT)
            .apply()
    }
}
