/*
 * Shows the androidx.emoji2 picker view in a Material3 bottom sheet and reports each picked emoji
 * as a string; the sheet stays open after a pick until the caller stops showing it.
 */
package org.ralteno.v2.ui.editor

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.emoji2.emojipicker.EmojiPickerView

/** Bottom sheet with the system emoji picker; a sticker is the picked emoji, drawn by [Scene.sticker]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StickerSheet(onPick: (String) -> Unit, onDismiss: () -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Color(0xFF1E1E1E)) {
        // The listener is set once in factory, when the view is built.
        AndroidView(
            factory = { ctx -> EmojiPickerView(ctx).apply { setOnEmojiPickedListener { onPick(it.emoji) } } },
            modifier = Modifier.fillMaxWidth().height(380.dp),
        )
    }
}
