/*
 * Returns the first gateway, in list order, that answers a GET with 2xx within 2.5 seconds, or
 * null.
 */
package org.renvatec.webapp

import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

object GatewaySelector {
    private val client = OkHttpClient.Builder()
        .connectTimeout(2500, TimeUnit.MILLISECONDS)
        .readTimeout(2500, TimeUnit.MILLISECONDS)
        .writeTimeout(2500, TimeUnit.MILLISECONDS)
        .callTimeout(2500, TimeUnit.MILLISECONDS)
        .build()

    fun pickBest(gateways: List<String>): String? {
        for (g in gateways) {
            try {
                val req = Request.Builder().url(g).header("User-Agent", "growerzuser-lsajkwerns-2").header("Accept", "*/*").build()
                // execute blocks, and each failing gateway can take up to 2.5 seconds, so three
                // dead ones cost up to 7.5.
                client.newCall(req).execute().use { resp -> if (resp.isSuccessful) return g }
            } catch (_: Exception) { }
        }
        return null
    }
}
