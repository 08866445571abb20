/*
 * Declares a memberless singleton, so every reference to NoHandle is the same instance.
 */
package uniffi.ralteno_core

object NoHandle
