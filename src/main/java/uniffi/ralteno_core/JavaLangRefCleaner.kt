/*
 * Adapts `java.lang.ref.Cleaner` to `UniffiCleaner`, wrapping each registration in a
 * `JavaLangRefCleanable` that the task runs through.
 */
package uniffi.ralteno_core

import java.lang.ref.Cleaner

internal class JavaLangRefCleaner : UniffiCleaner {
    val cleaner = Cleaner.create()

    override fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable =
        JavaLangRefCleanable(cleaner.register(value, cleanUpTask))
}
