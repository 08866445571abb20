/*
 * Scrolls a lazy list to its final row, using the item count from the most recent layout pass.
 */
package org.ralteno.v2.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import kotlin.math.max

/** Animates the list to its last item. */
internal class ScrollToEndLambda(
    private val listState: LazyListState,
) {
    suspend operator fun invoke() {
        // An empty list would give index -1, so max clamps it to 0.
        val last = max(0, listState.layoutInfo.totalItemsCount - 1)
        listState.animateScrollToItem(last)
    }
}
