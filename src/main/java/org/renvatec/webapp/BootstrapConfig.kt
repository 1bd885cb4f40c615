/*
 * Site URL and optional gateway URLs parsed from a bootstrap response.
 */
package org.renvatec.webapp

data class BootstrapConfig(
    val siteUrl: String,
    val gateways: List<String> = emptyList()
)
