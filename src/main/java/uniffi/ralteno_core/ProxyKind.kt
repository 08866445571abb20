/*
 * Names the four proxy protocols a ProxyInfo kind may hold.
 */
package uniffi.ralteno_core

enum class ProxyKind {
    
    HTTP,
    HTTPS,
    SOCKS5,
    SHADOWSOCKS;
    companion object
}
