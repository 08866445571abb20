/*
 * Lets the user edit a picked image or preview a picked video, type a caption and send the result
 * as a cached file. For images, MediaSendScreen loads a Scene on the IO dispatcher and wraps it in
 * an EditorController. The tool buttons, ToolOptions, EditorCanvas, TextEditor and StickerSheet
 * all read and change that one controller. The send button goes through sendMedia, which exports
 * on IO and then passes the file path and the trimmed caption to onSend. A shared busy flag blocks
 * a second send until an export fails. copyMedia separately copies any content Uri into an
 * "outgoing" folder in the app cache.
 */
package org.ralteno.v2.ui.editor

import android.media.MediaPlayer
import android.net.Uri
import android.webkit.MimeTypeMap
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.io.File
import java.io.FileOutputStream
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.ralteno.v2.R
import org.ralteno.v2.Logx
import org.ralteno.v2.ui.common.ToolbarIcon
import org.ralteno.v2.ui.common.toast
import org.ralteno.v2.ui.theme.Accent

/**
 * Media editor: a top row with close and the tool buttons, the per-tool options
 * on their own row, the canvas filling the middle, and a caption bar with the
 * send button at the bottom. Video is previewed and sent as-is.
 *
 * @param uri the picked image or video.
 * @param onSend exported cache file path plus caption.
 * @param onCancel back without sending.
 */
@Composable
fun MediaSendScreen(
    uri: Uri,
    isVideo: Boolean,
    onSend: (path: String, caption: String) -> Unit,
    onCancel: () -> Unit,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    // The caption uses rememberSaveable, so typed text survives recreation of the activity. The
    // busy and sticker-sheet flags use plain remember and reset to false.
    val caption = rememberSaveable { mutableStateOf("") }
    // This holder is passed to sendMedia rather than its value, so the coroutine there can set it
    // back to false after a failed export.
    val busy = remember { mutableStateOf(false) }
    val showStickerSheet = remember { mutableStateOf(false) }

    // Load the image scene off the main thread. Null = still loading.
    val scene by produceState<Scene?>(null, uri, isVideo) {
        // For a video the value is never set and stays null, so no controller or tools exist. A
        // change of uri or isVideo restarts the producer and begins again from null.
        if (!isVideo) value = withContext(Dispatchers.IO) { ImageTransform.loadScene(context, uri) }
    }
    // The controller is rebuilt only when a new Scene instance arrives, and it stays null while
    // the image loads.
    val controller = remember(scene) { scene?.let { EditorController(it) } }

    /** Tap the active tool again to deactivate it; any selection is cleared. */
    fun select(tool: Tool) {
        // The !! holds because select is only reached from buttons drawn when controller is
        // non-null. Tapping Crop while Crop is active gives None, and tapping Marker while Crop is
        // active gives Marker. The selection is cleared in both cases.
        controller!!.tool = if (controller.tool == tool) Tool.None else tool
        controller.selected = null
        Logx.d("editor: tool ${controller.tool}")
    }

    // Keyed on uri, so the open is logged once per picked item, not on every recomposition.
    LaunchedEffect(uri) { Logx.i("editor: open video=$isVideo $uri") }
    // System back takes the same path as the close button, so leaving never exports anything.
    BackHandler { Logx.i("editor: cancel"); onCancel() }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
            // ── Top row: close on the left, the tool buttons pushed to the right.
            Row(
                Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .height(56.dp)
                    .padding(horizontal = 4.dp),
                Arrangement.Start,
                Alignment.CenterVertically,
            ) {
                ToolbarIcon(R.drawable.ic_close_white_24dp, { Logx.i("editor: cancel"); onCancel() })
                Spacer(Modifier.weight(1f))
                // The tool buttons are hidden while the scene loads, for videos, and while a text
                // item is being edited in place.
                if (controller != null && controller.editing == null) {
                    ToolButton(R.drawable.ic_crop_32, stringResource(R.string.editor_crop),
                        controller.tool == Tool.Crop) { select(Tool.Crop) }
                    ToolButton(R.drawable.ic_brush_marker_32, stringResource(R.string.editor_brush_marker),
                        controller.tool == Tool.Marker) { select(Tool.Marker) }
                    ToolButton(R.drawable.ic_brush_highlight_32, stringResource(R.string.editor_brush_highlight),
                        controller.tool == Tool.Highlighter) { select(Tool.Highlighter) }
                    ToolButton(R.drawable.ic_text_32, stringResource(R.string.editor_add_text),
                        controller.tool == Tool.Text) {
                        select(Tool.Text)
                        // select runs first, so a new text item starts only when this tap turned
                        // Text on, not when it turned it off. The 36 dp size becomes pixels
                        // through the density, giving 108 px at density 3.
                        if (controller.tool == Tool.Text) controller.startText(null, with(density) { 36.dp.toPx() })
                    }
                    ToolButton(R.drawable.ic_blur_on_white_24, stringResource(R.string.editor_blur),
                        controller.tool == Tool.Blur) { select(Tool.Blur) }
                    ToolButton(R.drawable.ic_emoji_32, stringResource(R.string.sticker),
                        showStickerSheet.value) { controller.tool = Tool.None; showStickerSheet.value = true }
                    // Undo is never highlighted as active, only enabled or disabled by canUndo.
                    ToolButton(R.drawable.ic_undo_32, stringResource(R.string.undo),
                        enabled = controller.canUndo) { controller.undo() }
                }
            }

            // ── Options row directly under the top bar: colour for Marker/Highlight,
            // draw-to-blur hint + width for Blur, Rotate/Flip for Crop, a Delete for
            // a selected overlay.
            if (controller != null) {
                // The options row is still laid out during text editing and only emptied, so the
                // canvas below keeps its position.
                ToolOptions(controller, controller.editing == null)
            }

            // ── Canvas fills the rest.
            Box(Modifier.weight(1f).fillMaxWidth(), Alignment.Center) {
                // isVideo is checked first, so a video never waits on a scene that will never
                // load.
                if (isVideo) {
                    VideoPreview(uri)
                } else if (controller != null) {
                    EditorCanvas(controller)
                } else {
                    CircularProgressIndicator(color = Color.White)
                }
            }

            // ── Caption bar (pill field + circular send).
            CaptionBar(
                caption = caption.value,
                onCaption = { caption.value = it },
                busy = busy.value,
            ) {
                // The state holders are passed, not their values, so the caption is read when the
                // export finishes, and busy can be reset.
                sendMedia(scope, busy, onSend, isVideo, context, uri, controller, caption)
            }
        }

        // In-place text editing is drawn over the whole screen.
        controller?.editing?.let { item ->
            TextEditor(
                text = item.text,
                colorPos = controller.colorPos,
                onColorPos = { controller.colorPos = it },
                onFinish = { t -> controller.finishText(t) },
            )
        }
    }

    // The sticker sheet sits outside the main Box and opens only once a controller exists. A
    // picked sticker gets a 120 dp size converted to pixels and closes the sheet.
    if (showStickerSheet.value && controller != null) {
        StickerSheet(
            onPick = { emoji ->
                showStickerSheet.value = false
                controller.addSticker(emoji, with(density) { 120.dp.toPx() })
            },
            onDismiss = { showStickerSheet.value = false },
        )
    }
}

/** One fixed-height row with the options of the active tool. */
@Composable
private fun ToolOptions(controller: EditorController, visible: Boolean) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(52.dp)
            .padding(horizontal = 12.dp),
        Arrangement.Start,
        Alignment.CenterVertically,
    ) {
        // Returning inside the Row content leaves an empty row that still takes its fixed 52 dp
        // height.
        if (!visible) return
        when (controller.tool) {
            Tool.Marker, Tool.Highlighter -> {
                // The colour bar takes all the width left after the 8 dp gap and the width picker.
                ColorBar(controller.colorPos, { controller.colorPos = it }, Modifier.weight(1f))
                Spacer(Modifier.width(8.dp))
                WidthPicker(controller.widthLevel, { controller.widthLevel = it })
            }
            // Blur: show the draw hint and the brush width.
            Tool.Blur -> {
                Text(
                    stringResource(R.string.editor_draw_anywhere_to_blur),
                    Modifier.weight(1f),
                    color = Color.White,
                    fontSize = 14.sp,
                )
                WidthPicker(controller.widthLevel, { controller.widthLevel = it })
            }
            Tool.Crop -> {
                // The two equal weighted spacers around Rotate and Flip keep the pair centred in
                // the row.
                Spacer(Modifier.weight(1f))
                ToolButton(R.drawable.ic_rotate_32, stringResource(R.string.editor_rotate)) { controller.rotate() }
                Spacer(Modifier.width(24.dp))
                ToolButton(R.drawable.ic_flip_32, stringResource(R.string.editor_flip)) { controller.flip() }
                Spacer(Modifier.weight(1f))
            }
            // Other tools: a selected overlay shows a Delete button.
            else -> {
                // This branch covers None, Text and any other tool, and it shows Delete only while
                // an overlay is selected.
                if (controller.selectedOverlay != null) {
                    Spacer(Modifier.weight(1f))
                    ToolButton(R.drawable.ic_trash_filled_32, stringResource(R.string.delete)) { controller.deleteSelected() }
                }
            }
        }
    }
}

/**
 * Caption bar: a pill-shaped caption field with the circular accent send button
 * beside it.
 */
@Composable
private fun CaptionBar(
    caption: String,
    onCaption: (String) -> Unit,
    busy: Boolean,
    onSend: () -> Unit,
) {
    // imePadding lifts the bar above the keyboard. Bottom alignment keeps the send button level
    // with the last line as the field grows to five lines.
    Row(
        Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .imePadding()
            .padding(8.dp),
        Arrangement.Start,
        Alignment.Bottom,
    ) {
        BasicTextField(
            value = caption,
            onValueChange = onCaption,
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 48.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(Color(0xFF262626))
                .padding(horizontal = 18.dp, vertical = 13.dp),
            textStyle = TextStyle(color = Color.White, fontSize = 17.sp),
            maxLines = 5,
            cursorBrush = SolidColor(Accent),
            decorationBox = { inner ->
                Box(Modifier, Alignment.TopStart) {
                    // The hint is drawn under the real text field only while the caption is empty,
                    // so it never overlaps typed text.
                    if (caption.isEmpty()) {
                        Text(
                            stringResource(R.string.v2_add_caption),
                            color = Color(0xFF9E9E9E),
                            fontSize = 17.sp,
                        )
                    }
                    inner()
                }
            },
        )
        Spacer(Modifier.width(8.dp))
        // Disabling the click while busy adds a second guard on top of the busy check inside
        // sendMedia.
        Box(
            Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(Accent)
                .clickable(enabled = !busy, onClick = onSend),
            contentAlignment = Alignment.Center,
        ) {
            // The spinner replaces the send icon for as long as busy stays true.
            if (busy) CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            ) else Image(
                painter = painterResource(R.drawable.ic_send_white_24dp),
                contentDescription = stringResource(R.string.menu_send),
            )
        }
    }
}

/** Plays and pauses the video on tap; a large translucent play circle shows while paused. */
@Composable
private fun VideoPreview(uri: Uri) {
    // Starts false because the VideoView is created paused, which also shows the play circle at
    // first.
    var playing by remember { mutableStateOf(false) }
    // Holds the view created in the factory so that the tap handler, which is outside AndroidView,
    // can start and pause it.
    var ref by remember { mutableStateOf<VideoView?>(null) }
    Box(
        Modifier
            .fillMaxSize()
            .clickable(interactionSource = null, indication = null) {
                val v = ref
                if (playing) v?.pause() else v?.start()
                playing = !playing
            },
        contentAlignment = Alignment.Center,
    ) {
        AndroidView(
            factory = { ctx ->
                VideoView(ctx).apply {
                    setVideoURI(uri)
                    // Looping is set once the player is prepared, so playback restarts at the end
                    // rather than stopping with the play circle hidden.
                    setOnPreparedListener { mp: MediaPlayer ->
                        mp.isLooping = true
                        seekTo(1) // show the first frame
                    }
                    ref = this
                }
            },
            modifier = Modifier.fillMaxSize(),
            onRelease = { it.stopPlayback() }, // leaving the screen releases the decoder
        )
        // Declared after the AndroidView, so the circle is drawn above the video while paused.
        if (!playing) {
            Box(
                Modifier
                    .size(64.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.5f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Default.PlayArrow, null,
                    modifier = Modifier.size(40.dp), tint = Color.White,
                )
            }
        }
    }
}

/** Copy the picked media into the app cache and return its path. */
fun copyMedia(context: android.content.Context, uri: Uri): String {
    val cr = context.contentResolver
    // The extension comes from the resolver's MIME type. If that gives null, it falls back to the
    // text after the last dot of the last path segment, so "clip.mp4" gives "mp4". The !! throws
    // when the Uri has no path segment.
    val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(cr.getType(uri))
        ?: uri.lastPathSegment!!.substringAfterLast('.')
    // mkdirs does nothing when the folder already exists, so repeated sends reuse it.
    val dir = File(context.cacheDir, "outgoing").apply { mkdirs() }
    // The file is named by the current time in milliseconds plus the extension found above.
    val out = File(dir, "${System.currentTimeMillis()}.$ext")
    // The !! throws if the resolver returns no stream. Both use blocks close their streams even
    // when the copy throws.
    cr.openInputStream(uri)!!.use { input -> FileOutputStream(out).use { input.copyTo(it) } }
    Logx.i("editor: copied video ${out.length()}B -> ${out.name}")
    return out.path
}

/** Run the export (image composite or video copy) on IO, then hand the file path
 *  and the trimmed caption to [onSend] (re-entry guarded by [busy]; a failed export
 *  clears [busy] so the user can try again). */
private fun sendMedia(
    scope: kotlinx.coroutines.CoroutineScope,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    onSend: (path: String, caption: String) -> Unit,
    isVideo: Boolean,
    context: android.content.Context,
    uri: Uri,
    controller: EditorController?,
    caption: androidx.compose.runtime.MutableState<String>,
) {
    // A tap that arrives while an export is running is ignored.
    if (busy.value) return
    busy.value = true
    scope.launch {
        val path = try {
            // The export runs on the IO dispatcher, and the result comes back on the scope's own
            // context before onSend is called.
            withContext(Dispatchers.IO) { exportPath(isVideo, context, uri, controller) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logx.w("editor: export failed", e)
            toast(context, context.getString(R.string.error))
            // busy is cleared only on failure. After a successful export it stays true, so the
            // button keeps spinning once onSend has been called.
            busy.value = false
            return@launch
        }
        // The caption is read after the export finishes and then trimmed, so "  hi " is sent as
        // "hi".
        onSend(path, caption.value.trim())
    }
}
