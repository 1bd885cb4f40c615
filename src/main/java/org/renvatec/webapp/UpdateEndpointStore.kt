/*
 * Remembers, in private preferences, the last manifest URL marked good. The getter returns null
 * until a URL has been saved, and saves are written asynchronously.
 */
package org.renvatec.webapp

import android.content.Context
import android.content.SharedPreferences

class UpdateEndpointStore(ctx: Context) {
    private val prefs: SharedPreferences = ctx.getSharedPreferences("renvatec_updates", Context.MODE_PRIVATE)

    fun getLastGoodManifestUrl(): String? = prefs.getString("last_good_manifest_url", null)

    fun setLastGoodManifestUrl(url: String) {
        prefs.edit().putString("last_good_manifest_url", url).apply()
    }
}
