/*
 * Shared form controls drawn with the theme colours from LocalRalteNoColors: an underlined text
 * field and two 48dp buttons. UnderlineField wraps BasicTextField and draws its own decoration, so
 * it has no Material outline, floating label or error state. The buttons only fix height and text
 * size on top of Material3 Button and OutlinedButton.
 */
package org.ralteno.v2.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.ralteno.v2.ui.theme.LocalRalteNoColors

/**
 * Borderless text field over an accent underline; [placeholder] shows while [value] is empty.
 * It is single-line unless more than one line is asked for.
 */
@Composable
fun UnderlineField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    password: Boolean = false,
    minLines: Int = 1,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    singleLine: Boolean = minLines == 1,
    contentDescription: String? = null,
) {
    val c = LocalRalteNoColors.current
    // Arguments go positionally to value, onValueChange and modifier. The semantics node is added
    // only when a description is given, so a null leaves the caller's modifier untouched.
    // singleLine defaults from minLines: passing minLines = 3 gives a multi-line field unless
    // singleLine is also passed.
    BasicTextField(
        value, onValueChange,
        if (contentDescription == null) modifier else modifier.semantics { this.contentDescription = contentDescription },
        textStyle = TextStyle(color = c.text, fontSize = 16.sp),
        keyboardOptions = keyboardOptions,
        singleLine = singleLine,
        minLines = minLines,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        cursorBrush = SolidColor(c.dialogAccent),
        decorationBox = { inner ->
            Column {
                Box(Modifier.padding(vertical = 8.dp)) {
                    // The placeholder and the editable text share one Box, so the hint sits under
                    // the cursor and vanishes with the first typed character.
                    if (value.isEmpty()) Text(placeholder, color = c.hint, fontSize = 16.sp)
                    inner()
                }
                // The 1dp underline spans the full width below the padded text, in the same accent
                // colour as the cursor.
                Box(Modifier.fillMaxWidth().height(1.dp).background(c.dialogAccent))
            }
        },
    )
}

/** Filled 48dp button. */
@Composable
fun PrimaryButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Button(onClick, modifier.height(48.dp)) { Text(text, fontSize = 16.sp) }
}

/** Outlined 48dp button. */
@Composable
fun SecondaryButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    OutlinedButton(onClick, modifier.height(48.dp)) {
        Text(text, color = LocalRalteNoColors.current.text, fontSize = 16.sp)
    }
}
