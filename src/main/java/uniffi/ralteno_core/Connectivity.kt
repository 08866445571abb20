/*
 * Three connection states; declaration order fixes each constant's ordinal and compareTo ordering.
 */
package uniffi.ralteno_core

enum class Connectivity {
    NOT_CONNECTED,
    CONNECTING,
    CONNECTED,
    ;

    companion object
}
