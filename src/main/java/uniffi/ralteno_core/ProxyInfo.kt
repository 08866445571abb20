/*
 * Describes one proxy: its URL, kind, host and unsigned port.
 */
package uniffi.ralteno_core

data class ProxyInfo(
    var `url`: kotlin.String, 
    var `kind`: ProxyKind, 
    var `host`: kotlin.String, 
    var `port`: kotlin.UShort
) {
    companion object
}
