package uniffi.ralteno_core

/**
 * Marks the constructor that takes ownership of a handle the library returned.
 */
object UniffiWithHandle
