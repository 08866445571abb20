package org.ralteno.v2.ui.editor

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import org.ralteno.v2.Logx

/**
 * Owns the edit state and its undo history. Gestures bracket begin/update/end, while discrete
 * edits go through push.
 */
class EditorController(
    val scene: Scene,
) {
    var state by mutableStateOf(
        EditState(0, false, Rect(0f, 0f, scene.width, scene.height), emptyList(), emptyList())
    )
        private set

    private val history = mutableStateListOf<EditState>()

    /** state at the start of the current drag/edit, so a whole gesture is one undo step */
    private var gestureStart: EditState? = null

    /**
     * Overlay ids start at 1 and are never reused by this controller, even when an overlay is
     * discarded or deleted.
     */
    private var nextId = 1L

    var tool by mutableStateOf(Tool.None)
    var colorPos by mutableFloatStateOf(0f) // persists across additions
    var widthLevel by mutableIntStateOf(1) // persists across additions
    var selected by mutableStateOf<Long?>(null)
    /** the in-progress pen stroke; not part of state until finished */
    var live by mutableStateOf<Stroke?>(null)
    /** text being typed; not part of state until committed */
    var editing by mutableStateOf<Overlay?>(null)

    val canUndo get() = history.isNotEmpty()

    /** on-screen px per bitmap px */
    var viewScale: Float = 1f

    val selectedOverlay: Overlay? get() = state.overlays.firstOrNull { it.id == selected }

    fun push(new: EditState) {
        // An edit that changes nothing adds no undo step. For example, deleteSelected with nothing
        // selected is a no-op.
        if (new == state) return
        history.add(state)
        state = new
    }

    // undo points come from gesture state rather than continuous updates

    /** snapshot the start of a gesture; the matching end() decides undo-or-not */
    fun begin() {
        gestureStart = state
    }

    fun update(new: EditState) {
        state = new
    }

    /**
     * Without a prior begin() this does nothing. With keep = false the state returns to the
     * snapshot, so start equals state and no history entry is added.
     */
    fun end(keep: Boolean = true) {
        val start = gestureStart ?: return
        gestureStart = null
        if (!keep) state = start
        if (start != state) history.add(start)
    }

    fun undo() {
        // Callers must check canUndo first, because removeAt on an empty history throws.
        state = history.removeAt(history.lastIndex)
        Logx.d("editor: undo, ${history.size} left")
    }

    /**
     * Steps through 0, 270, 180, 90, 0.
     */
    fun rotate() = push(state.copy(rotation = (state.rotation + 270) % 360))
    fun flip() = push(
        state.copy(
            rotation = (360 - state.rotation) % 360,
            flipped = !state.flipped,
        )
    )

    fun deleteSelected() {
        push(state.copy(overlays = state.overlays.filterNot { it.id == selected }))
        selected = null
    }

    private fun newOverlay(text: String, sticker: String?, center: Offset, screenPx: Float) =
        Overlay(
            id = nextId++,
            text = text,
            sticker = sticker,
            colorPos = colorPos,
            center = center,
            // screen px -> scale relative to a 100 px base at bitmap size
            scale = screenPx / (viewScale * Scene.BASE),
            rotation = (if (state.flipped) state.rotation else -state.rotation).toFloat(),
            mirrored = state.flipped,
        )

    fun addSticker(emoji: String, screenPx: Float) {
        val o = newOverlay("", emoji, state.crop.center, screenPx)
        push(state.copy(overlays = state.overlays + o))
        selected = o.id
        Logx.d("editor: sticker $emoji")
    }

    fun startText(at: Offset?, screenPx: Float) {
        // A new overlay exists only in editing until finishText. If it is left blank it is
        // dropped, but its id is still used up.
        editing = newOverlay("", null, at ?: state.crop.center, screenPx)
    }

    fun editText(o: Overlay) {
        // Loads the overlay's colour into the picker, so finishing keeps it unless it is changed.
        colorPos = o.colorPos
        editing = o
    }

    fun finishText(text: String) {
        val o = editing ?: return
        editing = null
        // Separates editing an existing overlay from committing a new one.
        val existed = state.overlays.any { it.id == o.id }
        val updated = o.copy(text = text, colorPos = colorPos)
        when {
            // emptied while editing an existing one -> delete it
            text.isBlank() && existed -> push(
                state.copy(overlays = state.overlays.filterNot { it.id == o.id })
            )
            !text.isBlank() && existed -> push(
                state.copy(
                    overlays = state.overlays.map { if (it.id == o.id) updated else it }
                )
            )
            !text.isBlank() -> push(state.copy(overlays = state.overlays + updated))
        }
        selected = if (text.isBlank()) null else o.id
    }

    /** live transform -> no history point per frame */
    fun updateOverlay(id: Long, f: (Overlay) -> Overlay) {
        // Bypasses history, so live transforms must be wrapped in begin/end to become one undo
        // step.
        state = state.copy(
            overlays = state.overlays.map { if (it.id == id) f(it) else it }
        )
    }
}
