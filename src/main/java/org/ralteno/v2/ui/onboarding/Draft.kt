package org.ralteno.v2.ui.onboarding

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Transient onboarding state, kept outside any single composable so it can be
 * read and written from anywhere in the onboarding flow.
 */
object Draft {
    /**
     * Compose state, so any composable reading these fields recomposes when they change.
     */
    var name by mutableStateOf("")
    var avatar by mutableStateOf<String?>(null)
    var node by mutableStateOf<String?>(null)
}
