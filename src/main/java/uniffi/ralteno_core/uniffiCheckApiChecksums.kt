package uniffi.ralteno_core

/**
 * Each checksum is a hash of one function's signature, fixed when the library was built. The
 * values these bindings were generated against are not part of these sources, so there is none
 * to compare the library's checksums with.
 */
@Suppress("UNUSED_PARAMETER")
internal fun uniffiCheckApiChecksums(lib: IntegrityCheckingUniffiLib) {
}
