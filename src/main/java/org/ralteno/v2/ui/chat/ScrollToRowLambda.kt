package org.ralteno.v2.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.ralteno.v2.core.Message

/** Animates the list to the row for [index], taking the unread marker into account. */
internal class ScrollToRowLambda(
    private val listState: LazyListState,
    private val index: Int,
    private val messages: State<List<Message>>,
    private val unreadMarker: MutableState<Int>,
) {
    suspend operator fun invoke() {
        // Messages and marker are read at call time, not when this lambda was built.
        val rowIdx = rowIndex(messages.value, index, unreadMarker.value)
        listState.animateScrollToItem(rowIdx)
    }
}
