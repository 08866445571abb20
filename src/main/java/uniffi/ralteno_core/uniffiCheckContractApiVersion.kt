package uniffi.ralteno_core

/**
 * The FFI contract version these bindings follow (the UniFFI 0.30 contract: handles as Long,
 * vtables ordered free, clone, methods). A library built for another contract is refused.
 */
internal fun uniffiCheckContractApiVersion(lib: IntegrityCheckingUniffiLib) {
    val bindingsContractVersion = 30
    val scaffoldingContractVersion = lib.ffi_ralteno_core_uniffi_contract_version()
    if (bindingsContractVersion != scaffoldingContractVersion) {
        throw RuntimeException("UniFFI contract version mismatch: try cleaning and rebuilding your project")
    }
}
