package org.ralteno.v2.core

/**
 * One configured proxy. [url] is the full connection URL; [host]/[port]
 * are its endpoint decomposed.
 */
data class ProxyInfo(val url: String, val kind: ProxyKind, val host: String, val port: Int)
