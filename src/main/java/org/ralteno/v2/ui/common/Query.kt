package org.ralteno.v2.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.ralteno.v2.Logx
import org.ralteno.v2.RalteNo

/**
 * Runs [block] on `Dispatchers.IO` and exposes its result as state. Re-queries on every
 * `RalteNo.revision` bump and whenever [keys] change. Queries slower than 200 ms are
 * logged; on failure the previous value is kept.
 */
@Composable
fun <T> coreQuery(initial: T, vararg keys: Any?, block: () -> T): State<T> {
    val revision by RalteNo.revision.collectAsState()
    // Any change to the revision or to keys relaunches the producer and runs the query again.
    return produceState(initial, revision, *keys) {
        value = withContext(Dispatchers.IO) {
            val t = System.nanoTime()
            val r = runCatching { block() }
            val ms = (System.nanoTime() - t) / 1_000_000
            if (ms > 200) Logx.w("slow core query ${ms}ms")
            // `value` is the state's current value, so a failed block keeps the previous result,
            // or `initial` on the first run.
            r.onFailure { Logx.w("query failed", it) }.getOrElse { value }
        }
    }
}
