package org.renvatec.webapp

import android.content.Context
import android.content.SharedPreferences

/**
 * Simple URL cache stored in SharedPreferences.
 */
class UrlCache(ctx: Context) {

    companion object {
        /**
         * Changing either name loses any URL already stored.
         */
        private const val PREFS = "renvatec_webapp"
        private const val KEY_LAST_URL = "last_site_url"
    }

    private val prefs: SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Get the last site url stored in prefs (may be null).
     */
    fun getLastSiteUrl(): String? = prefs.getString(KEY_LAST_URL, null)

    /**
     * Store the last site url.
     */
    fun setLastSiteUrl(url: String) {
        // apply() writes to disk in the background, but the in-memory value changes at once, so
        // the next get returns it.
        prefs.edit().putString(KEY_LAST_URL, url).apply()
    }
}
