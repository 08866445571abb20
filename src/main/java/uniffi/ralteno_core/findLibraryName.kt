package uniffi.ralteno_core

/**
 * The library JNA loads for a component: the system property
 * uniffi.component.<name>.libraryOverride if set (a name or an absolute path), else ralteno_core,
 * found as libralteno_core.so on jna.library.path or the system library path.
 */
internal fun findLibraryName(componentName: String): String {
    val libOverride = System.getProperty("uniffi.component.$componentName.libraryOverride")
    if (libOverride != null) {
        return libOverride
    }
    return "ralteno_core"
}
