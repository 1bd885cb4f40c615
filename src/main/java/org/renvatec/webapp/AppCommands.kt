/*
 * Carries out push-message commands by writing to UrlCache: one resolves the site URL on its own
 * thread, the other blanks the stored URL. A bootstrap failure is not retried here; it goes to
 * ErrorReporter with the client's formatted attempts.
 */
package org.renvatec.webapp

import android.content.Context

/**
 * Commands that push messages trigger.
 */
object AppCommands {

    /**
     * Resolves the site URL as MainActivity does (bootstrap, then the first live gateway, else the
     * site URL) off the main thread, and caches it so the next start opens it.
     */
    fun requestBootstrapRefresh(ctx: Context) {
        Thread {
            val client = BootstrapClient()
            when (val r = client.fetchWithDiagnostics()) {
                is BootstrapClient.BootstrapResult.Success -> {
                    // pickBest yields null when no gateway qualifies, and then the bootstrap's own
                    // site URL is stored.
                    val url = GatewaySelector.pickBest(r.config.gateways) ?: r.config.siteUrl
                    UrlCache(ctx).setLastSiteUrl(url)
                    AppLog.i("RenvatecPush", "Bootstrap refresh cached $url")
                }
                is BootstrapClient.BootstrapResult.Failure ->
                    ErrorReporter.nonFatal(ctx, "bootstrap_failed", "push refresh_url\n${client.formatAttempts(r.attempts)}")
            }
        }.start()
    }

    /**
     * A blank URL counts as none, in MainActivity and in error reports alike.
     */
    fun clearCachedUrl(ctx: Context) {
        UrlCache(ctx).setLastSiteUrl("")
    }
}
