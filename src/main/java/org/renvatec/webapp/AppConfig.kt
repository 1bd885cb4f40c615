/*
 * Builds each endpoint list from one server list by appending a fixed path to every base URL, so
 * all three lists keep the same server order.
 */
package org.renvatec.webapp

/**
 * Server endpoints. Each comes from the setting renvatec.servers (a system property): base URLs,
 * comma-separated, tried in the given order. It is read on every use, so it can be changed at run
 * time; unset, it is a placeholder that ErrorReporter treats as unconfigured.
 */
object AppConfig {
    private val servers: List<String>
        get() = System.getProperty("renvatec.servers", "https://YOUR-DOMAIN")
            .split(',').map { it.trim().trimEnd('/') }.filter { it.isNotEmpty() }

    val BOOTSTRAP_URLS: List<String> get() = servers.map { "$it/bootstrap" }
    val UPDATE_MANIFEST_URLS: List<String> get() = servers.map { "$it/update.json" }
    val ERROR_REPORT_URLS: List<String> get() = servers.map { "$it/report" }
}
