package org.ralteno.v2.ui.chat

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects the viewport height; when it drops below the last seen value while staying
 * above 0, scrolls the list forward by the difference, then remembers it.
 */
internal class ViewportHeightCollector(
    private val lastHeight: Ref.IntRef,
    private val listState: LazyListState,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Excludes 0 and values at or above the last one; last 5, value 3 scrolls forward 2
        // pixels.
        if (value in 1 until lastHeight.element) {
            listState.scrollBy((lastHeight.element - value).toFloat())
        }
        // Stored even on increase or 0.
        lastHeight.element = value
    }
}
