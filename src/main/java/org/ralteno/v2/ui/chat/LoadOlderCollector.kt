package org.ralteno.v2.ui.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector
import org.ralteno.v2.Logx
import org.ralteno.v2.core.Message

/**
 * Raises the message limit by 100 when the collected index reaches 0,
 * the initial scroll is done and the loaded messages fill the current limit.
 */
internal class LoadOlderCollector(
    private val chatId: Int,
    private val initialScrollDone: MutableState<Boolean>,
    private val messages: State<List<Message>>,
    private val limit: MutableIntState,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (value != 0) return
        // Index 0 before the initial scroll is ignored.
        if (!initialScrollDone.value) return
        if (messages.value.size < limit.intValue) return
        Logx.d("load older chat=$chatId limit=${limit.intValue}")
        // A full 100 raises the limit to 200; further 0s then stop at the size check until 200
        // load.
        limit.intValue += 100
    }
}
