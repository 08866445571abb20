package org.ralteno.v2.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.snapshots.SnapshotStateList

import org.ralteno.v2.Logx

/**
 * Minimal array-based navigation stack: a list of [Screen]s, push adds, pop removes the last
 * (never below the first), reset replaces the whole stack. [stack] is a [SnapshotStateList] so
 * every mutation triggers recomposition. Persists as a list of screens via [Saver].
 */
class Navigator(initial: List<Screen>) {
    val stack: SnapshotStateList<Screen> = mutableStateListOf(*initial.toTypedArray())

    /** True when the last stack change was a pop. */
    var popping: Boolean by mutableStateOf(false)
        private set

    /** Called with every screen removed from the stack. */
    internal var onRemoved: (Screen) -> Unit = {}

    /**
     * Throws NoSuchElementException on an empty stack, e.g. one built from an empty list.
     */
    val top: Screen get() = stack.last()

    fun push(screen: Screen) {
        Logx.d("nav push $screen")
        popping = false
        stack.add(screen)
    }

    fun pop(): Boolean {
        // Returns false rather than removing the root screen.
        if (stack.size <= 1) return false
        popping = true
        onRemoved(stack.removeAt(stack.lastIndex))
        return true
    }

    fun reset(screen: Screen) {
        Logx.d("nav reset $screen")
        popping = false
        // Copied first so onRemoved sees every screen, bottom to top, before the stack is cleared.
        stack.toList().forEach(onRemoved)
        stack.clear()
        stack += screen
    }

    fun replace(screen: Screen) {
        popping = false
        // No size guard, unlike pop: a lone root is swapped out, and an empty stack throws.
        onRemoved(stack.removeAt(stack.lastIndex))
        stack += screen
    }

    companion object {
        val Saver: Saver<Navigator, Any> = listSaver(
            save = { it.stack.toList() },
            restore = { Navigator(it) },
        )
    }
}
