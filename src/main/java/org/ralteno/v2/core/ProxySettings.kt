package org.ralteno.v2.core

/**
 * The proxy configuration. [active] is the URL of the proxy in use, or null
 * when none is.
 */
data class ProxySettings(val enabled: Boolean, val active: String?, val proxies: List<ProxyInfo>)
