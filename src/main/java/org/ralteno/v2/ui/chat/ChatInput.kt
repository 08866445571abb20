/*
 * Builds the chat composer, an emoji picker panel and an attachment sheet. InputBar keeps its own
 * text field state and syncs it both ways with the caller's text. It hands images inserted from
 * the keyboard to onKeyboardMedia and switches its round button between attach and send.
 * AttachSheet opens with a growing circle and loads up to 30 recent gallery images on the IO
 * dispatcher when read permission is already granted. It lays out action tiles four per row;
 * RecentThumb decodes each photo downsampled and AttachItem pops its tile in after a per-row
 * delay.
 */
package org.ralteno.v2.ui.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.view.animation.OvershootInterpolator
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.content.MediaType
import androidx.compose.foundation.content.ReceiveContentListener
import androidx.compose.foundation.content.contentReceiver
import androidx.compose.foundation.content.hasMediaType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.emoji2.emojipicker.EmojiPickerView
import kotlin.io.use
import kotlin.math.hypot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.ralteno.v2.Prefs
import org.ralteno.v2.R
import org.ralteno.v2.ui.theme.LocalRalteNoColors
import org.ralteno.v2.ui.voice.VoiceRecorderLayer

/**
 * The chat composer:
 *
 *     ┌───────────────────────────────────────────┐
 *     │ 😊 │  [ multiline text        ] [ send ]  │
 *     └───────────────────────────────────────────┘
 *
 * An emoji toggle on the left; the mic shows while the field is blank,
 * and the round button on the right attaches when the field is blank and
 * sends otherwise.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun InputBar(
    text: String,
    onText: (String) -> Unit,
    emojiOpen: Boolean,
    onEmojiToggle: () -> Unit,
    onSend: () -> Unit,
    onAttach: () -> Unit,
    onVoice: (String, Long) -> Unit,
    onKeyboardMedia: (Uri, String) -> Unit,
    /** Requests focus on the field whenever this changes to a non-null value. */
    focusKey: Any? = null,
) {
    val c = LocalRalteNoColors.current
    val focus = remember { FocusRequester() }
    // Read once and remembered, so changing Prefs.enterSends while the bar is on screen has no
    // effect until the bar leaves and re-enters composition.
    val enterSends = remember { Prefs.enterSends }
    // Keyed on focusKey, so focus is requested each time the key changes to a new non-null value;
    // passing the same value again, or null, does nothing.
    LaunchedEffect(focusKey) {
        if (focusKey != null) focus.requestFocus()
    }
    // Rebuilt only when onKeyboardMedia changes identity, so a caller passing a fresh lambda on
    // every recomposition gets a fresh listener each time.
    val listener = remember(onKeyboardMedia) {
        ReceiveContentListener { content ->
            if (!content.hasMediaType(MediaType.Image)) {
                content
            } else {
                val clip = content.clipEntry.clipData
                // Every clip item that has a URI is reported and items without one are skipped.
                // Each URI is paired with the description's first MIME type, so a clip holding two
                // types reports both URIs with the first.
                for (i in 0 until clip.itemCount) {
                    val uri = clip.getItemAt(i).uri
                    if (uri != null) {
                        onKeyboardMedia(uri, clip.description.getMimeType(0))
                    }
                }
                // Returning null marks the whole payload as consumed, so the field inserts nothing
                // for an image clip, not even its items that had no URI.
                null // consumed
            }
        }
    }
    // With enterSends the keyboard shows a Send action. Either way, onKeyboardAction below calls
    // onSend whenever the keyboard fires an action.
    val keyboardOptions = if (enterSends) {
        KeyboardOptions(
            capitalization = KeyboardCapitalization.Sentences,
            imeAction = ImeAction.Send,
        )
    } else {
        KeyboardOptions(capitalization = KeyboardCapitalization.Sentences)
    }
    // Only the TextFieldState form of BasicTextField receives keyboard media, so the field keeps
    // its own state; it and [text] follow each other, [agreed] being what they last agreed on.
    val state = rememberTextFieldState(text)
    // Read only inside the two effects below, never while composing, so updating it causes no
    // recomposition.
    val agreed = remember { mutableStateOf(text) }
    // The collector below runs for the lifetime of state; this lets it call the newest onText
    // without being restarted.
    val currentOnText by rememberUpdatedState(onText)
    // Only a change of the field's own is handed on: its first text, or one that [text] gave it, is
    // not, so it cannot overwrite a [text] that changed meanwhile (a draft loaded as the bar appears).
    LaunchedEffect(state) {
        // Trace: text is "hi" and the user types "x", so the flow emits "hix", which differs from
        // agreed. agreed becomes "hix" and onText("hix") is called. The collector's first emission
        // equals the starting agreed value, so it is never forwarded.
        snapshotFlow { state.text.toString() }.collect { if (it != agreed.value) { agreed.value = it; currentOnText(it) } }
    }
    LaunchedEffect(text) {
        // Trace: the caller loads "draft" while the field is empty, so the field is set to "draft"
        // and the flow's later "draft" matches agreed and is dropped. When the caller only echoes
        // the user's own edit, text already equals agreed, so the cursor is not moved to the end.
        if (text != agreed.value) state.setTextAndPlaceCursorAtEnd(text)
        agreed.value = text
    }
    val textStyle = TextStyle(color = c.text, fontSize = 16.sp)
    val cursorBrush = SolidColor(c.dialogAccent)
    // Taken from the caller's text, not the field, so the mic and attach/send swap follow the
    // caller's value. isBlank treats "   " as empty: no send, and a tap attaches.
    val empty = text.isBlank()

    // The voice layer hands in the mic button, shown only while the
    // field is blank.
    VoiceRecorderLayer(true, onVoice) { micButton ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(c.inputBar)
                .padding(vertical = 6.dp)
                .heightIn(min = 40.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // ---- emoji toggle ----
            Box(
                modifier = Modifier
                    .padding(start = 6.dp)
                    .size(40.dp)
                    .clip(CircleShape)
                    .clickable(onClick = onEmojiToggle),
                contentAlignment = Alignment.Center,
            ) {
                // Shows the keyboard icon while the emoji panel is open and the mood icon
                // otherwise; the content description is the same in both states.
                Image(
                    painter = painterResource(
                        if (emojiOpen) R.drawable.ic_keyboard_grey600_24dp
                        else R.drawable.ic_mood_grey600_24dp,
                    ),
                    contentDescription = stringResource(R.string.menu_toggle_keyboard),
                    modifier = Modifier.size(24.dp),
                    colorFilter = ColorFilter.tint(c.hint),
                )
            }
            // ---- the text field ----
            BasicTextField(
                state = state,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 4.dp, end = 4.dp)
                    .focusRequester(focus)
                    .contentReceiver(listener),
                textStyle = textStyle,
                keyboardOptions = keyboardOptions,
                onKeyboardAction = { onSend() },
                lineLimits = TextFieldLineLimits.MultiLine(maxHeightInLines = 5),
                cursorBrush = cursorBrush,
                decorator = { inner ->
                    Box(
                        modifier = Modifier.heightIn(min = 40.dp),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // Uses isEmpty, unlike the button's isBlank, so whitespace-only text hides
                        // the placeholder while the button still shows attach.
                        if (text.isEmpty()) {
                            Text(
                                text = stringResource(R.string.chat_input_placeholder),
                                color = c.hint,
                                fontSize = 16.sp,
                            )
                        }
                        // Drawn after the placeholder, so the cursor and text render on top of it.
                        inner()
                    }
                },
            )
            // ---- voice mic, shown while the field is blank ----
            if (empty) micButton()
            // ---- send ⇄ attach, cross-faded ----
            Box(
                modifier = Modifier
                    .padding(start = 4.dp, end = 10.dp)
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(c.roundButton)
                    .clickable(onClick = if (empty) onAttach else onSend),
                contentAlignment = Alignment.Center,
            ) {
                // The click target above switches at once when empty flips; only the icon
                // animates. The old icon shrinks to 0.6 and fades out while the new one grows from
                // 0.6 and fades in, both over 150ms.
                AnimatedContent(
                    targetState = empty,
                    transitionSpec = {
                        (scaleIn(tween(150), initialScale = 0.6f) + fadeIn(tween(150))) togetherWith
                            (scaleOut(tween(150), targetScale = 0.6f) + fadeOut(tween(150)))
                    },
                    label = "send",
                ) { isEmpty ->
                    Image(
                        painter = painterResource(
                            if (isEmpty) R.drawable.ic_add_white_24dp
                            else R.drawable.ic_send_white_24dp,
                        ),
                        contentDescription = stringResource(
                            if (isEmpty) R.string.menu_add_attachment
                            else R.string.menu_send,
                        ),
                        modifier = Modifier.size(24.dp),
                        colorFilter = ColorFilter.tint(
                            if (isEmpty) c.hint else Color.White,
                        ),
                    )
                }
            }
        }
    }
}

/** An EmojiPickerView, 300dp tall, reporting each picked emoji. */
@Composable
fun EmojiPanel(onPick: (String) -> Unit) {
    val c = LocalRalteNoColors.current
    AndroidView(
        factory = { ctx ->
            EmojiPickerView(ctx).apply {
                setOnEmojiPickedListener { onPick(it.emoji) }
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .height(300.dp)
            .background(c.inputBar),
    )
}

private fun hasGalleryPermission(context: Context): Boolean {
    // API 33 and later check READ_MEDIA_IMAGES and earlier versions check READ_EXTERNAL_STORAGE.
    // The permission is only checked here, never requested.
    val permission = if (Build.VERSION.SDK_INT >= 33) {
        Manifest.permission.READ_MEDIA_IMAGES
    } else {
        Manifest.permission.READ_EXTERNAL_STORAGE
    }
    return ContextCompat.checkSelfPermission(context, permission) ==
        PackageManager.PERMISSION_GRANTED
}

/** The newest images on the device, at most 30. */
private fun recentImages(context: Context): List<Uri> {
    // Only _ID is queried, newest DATE_ADDED first. A null cursor leaves the list empty, and use
    // closes the cursor after the loop.
    val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    val uris = ArrayList<Uri>()
    context.contentResolver.query(
        collection,
        arrayOf(MediaStore.Images.Media._ID),
        null,
        null,
        "${MediaStore.Images.Media.DATE_ADDED} DESC",
    )?.use { cursor ->
        while (cursor.moveToNext() && uris.size < 30) {
            // The content URI is the collection URI with the row id appended; id 42 gives the
            // collection path followed by /42.
            uris += android.content.ContentUris.withAppendedId(
                collection,
                cursor.getLong(0),
            )
        }
    }
    return uris
}

/** The attachment panel: a row of recent photos above a grid of actions. */
@Composable
fun AttachSheet(
    payment: AttachAction?,
    onAction: (AttachAction) -> Unit,
    onRecent: (Uri) -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = LocalRalteNoColors.current
    val context = LocalContext.current
    val reveal = remember { Animatable(0f) }
    // Grows the reveal from 0 to 1 over 300ms once each time the sheet enters composition.
    LaunchedEffect(Unit) { reveal.animateTo(1f, tween(300)) }
    // Starts as an empty list and the query runs on the IO dispatcher. Without permission the list
    // stays empty for as long as the sheet is shown, so the photo row never appears.
    val recentPhotos by produceState(initialValue = emptyList<Uri>()) {
        if (hasGalleryPermission(context)) {
            value = withContext(Dispatchers.IO) { recentImages(context) }
        }
    }
    // Circular reveal: a circle growing from the bottom edge, 30dp in
    // from the right — where the attach button sits.
    val revealModifier = remember(reveal) {
        Modifier.drawWithContent {
            val cx = size.width - 30.dp.toPx()
            val cy = size.height
            // At 1 the radius equals the box diagonal, which is at least the distance from any
            // point in the box to its farthest corner, so the circle covers everything. For a
            // 400×300 px sheet the diagonal is 500, so at 0.5 the radius is 250. Reading
            // reveal.value here, during drawing, redraws each frame without recomposing.
            val radius = reveal.value * hypot(size.width, size.height)
            val clip = Path().apply {
                addOval(Rect(Offset(cx, cy), radius))
            }
            // Clip the content to the circle; canvas and size are
            // restored even if drawing throws.
            val saved = drawContext.size
            drawContext.canvas.save()
            try {
                drawContext.transform.clipPath(clip, ClipOp.Intersect)
                drawContent()
            } finally {
                drawContext.canvas.restore()
                drawContext.size = saved
            }
        }
    }
    // Modifiers placed before revealModifier draw outside its clip: the shadow and background show
    // in full at once, and only the padding and children are revealed by the circle.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .shadow(4.dp)
            .background(if (c.dark) Color(0xFF111111) else Color.White)
            .then(revealModifier)
            .padding(bottom = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // ---- the recent photos row, only when there are any ----
        if (recentPhotos.isNotEmpty()) {
            LazyRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
            ) {
                // The item is looked up by index when clicked, so the click uses the list as it is
                // at that moment.
                items(recentPhotos.size) { index ->
                    RecentThumb(
                        uri = recentPhotos[index],
                        modifier = Modifier
                            .size(74.dp)
                            .padding(top = 4.dp, bottom = 4.dp, start = 4.dp)
                            .clip(RoundedCornerShape(5.dp))
                            .clickable { onRecent(recentPhotos[index]) },
                    )
                }
            }
        }
        // ---- the action grid, 4 cells per row; transfer or red packet
        //      only when offered ----
        Spacer(Modifier.height(16.dp))
        // Each entry pairs an icon with its tile colour, label and action. payment adds Transfer
        // or RedPacket only when it equals that action; any other value, including null, adds
        // neither. That gives 6 actions, in rows of 4 and 2, or 7 actions, in rows of 4 and 3.
        val actions = buildList {
            add(R.drawable.ic_camera_alt_white_24dp to Triple(Color(0xFF3B82F6), R.string.camera, AttachAction.Camera))
            add(R.drawable.ic_videocam_white_24dp to Triple(Color(0xFFEF4444), R.string.video, AttachAction.Video))
            add(R.drawable.ic_image_white_24dp to Triple(Color(0xFF8B5CF6), R.string.gallery, AttachAction.Gallery))
            add(R.drawable.ic_insert_drive_file_white_24dp to Triple(Color(0xFF0EA5E9), R.string.file, AttachAction.File))
            add(R.drawable.ic_person_white_24dp to Triple(Color(0xFF64748B), R.string.contact, AttachAction.Contact))
            if (payment == AttachAction.Transfer) {
                add(R.drawable.ic_transfer_card to Triple(Color(0xFF2563EB), R.string.transfer, AttachAction.Transfer))
            }
            if (payment == AttachAction.RedPacket) {
                add(R.drawable.ic_gift to Triple(Color(0xFFF97316), R.string.red_packet, AttachAction.RedPacket))
            }
            add(R.drawable.ic_sell to Triple(Color(0xFF10B981), R.string.sell, AttachAction.Sell))
        }
        // The row index sets the pop-in delay: row 0 waits 100ms and row 1 waits 150ms.
        actions.chunked(4).forEachIndexed { row, cells ->
            if (row > 0) Spacer(Modifier.height(14.dp))
            // Trailing spacers fill a short row so every cell stays a quarter of the width. A row
            // of 3 gets one spacer and a row of 2 gets two.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                cells.forEach { (icon, spec) ->
                    val (tile, label, action) = spec
                    AttachItem(
                        icon = icon,
                        tile = tile,
                        label = label,
                        delay = row * 50 + 100, // each row 50ms after the one above
                        modifier = Modifier.weight(1f),
                        onClick = { onAction(action) },
                    )
                }
                // a short row keeps its missing cells as empty space
                repeat(4 - cells.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/** A recent photo thumbnail; a faint box until it has loaded. */
@Composable
private fun RecentThumb(uri: Uri, modifier: Modifier) {
    val context = LocalContext.current
    val bitmap = produceState<Bitmap?>(null, uri) {
        value = withContext(Dispatchers.IO) {
            // Any exception while opening or decoding yields null, as do a null stream and
            // undecodable data, so the faint box stays in place.
            runCatching {
                // inSampleSize 8 decodes at one eighth of the width and height: a 4000×3000 photo
                // becomes 500×375, about 1/64 of the pixels.
                context.contentResolver.openInputStream(uri)?.use { stream ->
                    BitmapFactory.decodeStream(
                        stream,
                        null,
                        BitmapFactory.Options().apply { inSampleSize = 8 },
                    )
                }
            }.getOrNull()
        }
    }.value
    if (bitmap != null) {
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = null,
            modifier = modifier,
            contentScale = ContentScale.Crop,
        )
    } else {
        Box(modifier.background(Color(0x22888888)))
    }
}

/** An action cell: rounded tile with a white icon and a label,
 *  scaling in after [delay] milliseconds. */
@Composable
private fun AttachItem(
    icon: Int,
    tile: Color,
    label: Int,
    delay: Int,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val c = LocalRalteNoColors.current
    // Starts at 0, so the tile is invisible until its delay passes.
    val scale = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        kotlinx.coroutines.delay(delay.toLong())
        // The OvershootInterpolator with tension 1.5 is wrapped as a Compose easing, so the tile
        // grows past full size before settling at 1 within 260ms.
        scale.animateTo(
            1f,
            tween(
                durationMillis = 260,
                easing = { OvershootInterpolator(1.5f).getInterpolation(it) },
            ),
        )
    }
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Only this tile is scaled, not the label, so the label shows at once. scale changes
        // drawing only, so the 52dp layout size, and with it the row, does not shift during the
        // animation.
        Box(
            modifier = Modifier
                .size(52.dp)
                .scale(scale.value)
                .clip(RoundedCornerShape(16.dp))
                .background(tile),
            contentAlignment = Alignment.Center,
        ) {
            Image(
                painter = painterResource(icon),
                contentDescription = null,
                modifier = Modifier.size(26.dp),
                colorFilter = ColorFilter.tint(Color.White),
            )
        }
        Spacer(Modifier.height(8.dp))
        // softWrap false with maxLines 1 keeps a long label to one line, so every cell in a row
        // stays the same height.
        Text(
            text = stringResource(label),
            color = c.hint,
            fontSize = 12.sp,
            softWrap = false,
            maxLines = 1,
        )
    }
}
