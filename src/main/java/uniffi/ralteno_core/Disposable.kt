package uniffi.ralteno_core

/**
 * An object holding a native handle, released by [destroy].
 */
interface Disposable {
    fun destroy()
}
