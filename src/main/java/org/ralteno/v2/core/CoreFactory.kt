package org.ralteno.v2.core

/** Creates the core implementation; the UniFFI-backed core is used. */
object CoreFactory {
    const val REAL = true

    /**
     * Each call constructs a separate UniffiCore bound to dataDir and sink.
     */
    fun create(dataDir: String, sink: (Int, CoreEvent) -> Unit): RalteNoCore =
        UniffiCore(dataDir, sink)
}
