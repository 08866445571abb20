package uniffi.ralteno_core

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Kotlin objects handed to the library as Long handles. Handles are odd, so they never equal 0
 * or an object handle of the library.
 */
internal class UniffiHandleMap<T : Any> {
    private val map = ConcurrentHashMap<Long, T>()
    private val counter = AtomicLong(1)

    fun insert(obj: T): Long {
        val handle = counter.getAndAdd(2)
        map[handle] = obj
        return handle
    }

    /**
     * A second handle for the object behind handle; each is removed on its own.
     */
    fun clone(handle: Long): Long = insert(get(handle))

    fun get(handle: Long): T =
        map[handle] ?: throw InternalException("UniffiHandleMap.get: Invalid handle")

    fun remove(handle: Long): T =
        map.remove(handle) ?: throw InternalException("UniffiHandleMap.remove: Invalid handle")
}
