/*
 * Groups the proxy list, an enabled flag and a nullable active string.
 */
package uniffi.ralteno_core

data class ProxySettings(
    var `enabled`: kotlin.Boolean, 
    var `active`: kotlin.String?, 
    var `proxies`: List<ProxyInfo>
) {
    companion object
}
