/*
 * A full-screen overlay for typing one text element: a translucent black backdrop, a row with the
 * colour bar and a done label, and a centred field below. The typed text is kept here and leaves
 * only through onFinish, while colour changes go straight to the caller through onColorPos and
 * come back as colorPos.
 */
package org.ralteno.v2.ui.editor

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.ralteno.v2.R

/**
 * Full-screen text entry over the picture: the text in the picked colour under a colour bar.
 * Done or back finishes with the typed text; blank text drops the overlay.
 */
@Composable
fun TextEditor(text: String, colorPos: Float, onColorPos: (Float) -> Unit, onFinish: (String) -> Unit) {
    // Seeded once from text with the cursor after its last character; later changes to the text
    // argument are not picked up while this stays composed.
    var value by remember { mutableStateOf(TextFieldValue(text, TextRange(text.length))) }
    val focus = remember { FocusRequester() }
    // Focus is requested once after the first composition, so typing can start without a tap on
    // the field.
    LaunchedEffect(Unit) { focus.requestFocus() }
    // Back is caught here and finishes like Done instead of leaving the screen.
    BackHandler { onFinish(value.text) }
    // imePadding keeps the centred field above the keyboard; statusBarsPadding keeps the colour
    // bar clear of the status bar.
    Column(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.6f))
            .statusBarsPadding()
            .imePadding()
            .padding(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ColorBar(colorPos, onColorPos, Modifier.weight(1f))
            Spacer(Modifier.width(12.dp))
            Text(
                stringResource(R.string.done),
                Modifier.clickable { onFinish(value.text) }.padding(8.dp),
                color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Medium,
            )
        }
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            // The text is drawn in the same palette colour as the colour bar's knob, 32sp bold and
            // centred.
            BasicTextField(
                value, { value = it }, Modifier.fillMaxWidth().focusRequester(focus),
                textStyle = TextStyle(Color(colorAt(colorPos)), 32.sp, FontWeight.Bold, textAlign = TextAlign.Center),
                cursorBrush = SolidColor(Color.White),
            )
        }
    }
}
