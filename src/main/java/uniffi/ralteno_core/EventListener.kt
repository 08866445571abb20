/*
 * A callback that receives each Event together with the unsigned account id it belongs to.
 */
package uniffi.ralteno_core

interface EventListener {
    fun `onEvent`(`accountId`: kotlin.UInt, `event`: Event)
    companion object
}
