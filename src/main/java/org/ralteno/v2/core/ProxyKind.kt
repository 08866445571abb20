package org.ralteno.v2.core

/** The supported proxy protocols. */
enum class ProxyKind { Http, Https, Socks5, Shadowsocks }
