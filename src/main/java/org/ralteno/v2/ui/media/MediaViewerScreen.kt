/*
 * Shows a list of media items full screen, one per page, in a horizontal pager. Pages are keyed by
 * item id, and each one is drawn by VideoPage or ImagePage depending on its mime type. A single
 * `bars` flag controls the toolbar, the video controls and, through SystemBars, the system bars; a
 * tap on any page flips it. ImagePage decodes a bitmap no larger than the screen's longer side, or
 * an animated painter for GIFs, and ZoomableImage lets the user zoom it. VideoPage wraps a
 * VideoView that plays only while its page is current and polls the position while playing. Delete
 * asks for confirmation before it calls onDelete.
 */
package org.ralteno.v2.ui.media

import android.media.MediaPlayer
import android.os.Build
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.ralteno.v2.Logx
import org.ralteno.v2.R
import org.ralteno.v2.ui.bubbleTime
import org.ralteno.v2.ui.common.RalteNoDialog
import org.ralteno.v2.ui.common.RalteNoToolbar
import org.ralteno.v2.ui.common.ToolbarIcon
import org.ralteno.v2.ui.common.toast
import org.ralteno.v2.ui.theme.FailedRed
import org.ralteno.v2.ui.voice.formatDuration

// Full-screen viewer: swipe between pages; a tap toggles the bars.
// GIFs animate; videos use our own controls.
@Composable
fun MediaViewerScreen(
    items: List<MediaItem>,
    startIndex: Int,
    onDelete: ((MediaItem) -> Unit)?, // null hides the delete action
    onClose: () -> Unit,
) {
    // The back handler is registered before the empty check, so back still closes the viewer when
    // there are no items.
    BackHandler(onBack = onClose)
    if (items.isEmpty()) {
        // Nothing to show: close the viewer.
        LaunchedEffect(Unit) { onClose() }
        // Returning here keeps the code below from running with no items; coerceIn(0, -1) would
        // throw because its minimum would exceed its maximum.
        return
    }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val storage = rememberStorageAccess()

    // The start index is clamped into range: with 5 items, 7 becomes page 4 and -1 becomes page 0.
    // The pageCount lambda reads items.size each time it is called, so the page count follows the
    // list when items are removed.
    val pager = rememberPagerState(
        initialPage = startIndex.coerceIn(0, items.lastIndex),
        pageCount = { items.size }
    )
    // This one flag is flipped by taps on any page and drives the toolbar, the video controls and
    // the system bars.
    var bars by remember { mutableStateOf(true) }
    // Holds the item that was current when delete was pressed, so the dialog deletes that item
    // even if the user swipes to another page meanwhile.
    var confirmDelete by remember { mutableStateOf<MediaItem?>(null) }

    // Guards against currentPage running past the end after the list shrinks: with 4 items left,
    // currentPage 4 reads index 3.
    val current = items[pager.currentPage.coerceAtMost(items.lastIndex)]

    // System bars follow the viewer's own bars; restored on leave.
    SystemBars(visible = bars)

    // Log the page shown; keyed on the item id so it logs once per page change.
    LaunchedEffect(current.id) {
        // The page number is read when the effect runs, so it matches the page that produced this
        // id.
        Logx.d("viewer page ${pager.currentPage} id=${current.id} ${current.mime}")
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // Keying pages by id keeps each page's remembered state, such as its VideoView or zoom,
        // attached to the right item when items before it are removed.
        HorizontalPager(
            state = pager,
            modifier = Modifier.fillMaxSize(),
            key = { items[it].id },
        ) { page ->
            val item = items[page]
            if (isVideo(item.mime)) {
                // Only the page the pager has settled on is active, so swiping away pauses a
                // video.
                VideoPage(item, active = pager.currentPage == page, controls = bars, onTap = { bars = !bars })
            } else {
                ImagePage(item, onTap = { bars = !bars })
            }
        }

        // Top toolbar: back + sender/datetime + actions.
        androidx.compose.animation.AnimatedVisibility(
            visible = bars,
            enter = androidx.compose.animation.fadeIn(),
            exit = androidx.compose.animation.fadeOut(),
            modifier = Modifier.align(Alignment.TopCenter),
        ) {
            RalteNoToolbar(
                null,
                background = BarBackground,
                onBack = onClose,
                titleContent = {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text(current.sender, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(bubbleTime(context, current.time), color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp, maxLines = 1)
                    }
                },
                trailing = {
                    ToolbarIcon(R.drawable.ic_share_white_24dp, {
                        // Shares the item that is current when the icon is tapped.
                        FileActions.share(context, listOf(current.path), listOf(current.mime))
                    })
                    ToolbarIcon(R.drawable.ic_save_white_24dp, { storage { scope.launch { saveMediaToGallery(context, current) } } })
                    if (onDelete != null) {
                        // Only opens the dialog; nothing is deleted until the user confirms.
                        ToolbarIcon(R.drawable.ic_delete_white_24dp, { confirmDelete = current })
                    }
                },
            )
        }
    }

    confirmDelete?.let { item ->
        RalteNoDialog(
            onDismiss = { confirmDelete = null },
            negative = stringResource(R.string.cancel) to { confirmDelete = null },
            confirm = stringResource(R.string.delete) to {
                // The state is cleared first so the dialog closes before the caller updates the
                // list.
                confirmDelete = null
                Logx.i("viewer delete id=${item.id}")
                // onDelete cannot be null here, because the delete icon is only shown when it is
                // set.
                onDelete?.invoke(item)
            },
            confirmColor = FailedRed,
            message = stringResource(R.string.ask_delete_message),
        )
    }
}

@Composable
private fun SystemBars(visible: Boolean) {
    // Without an activity or window there is nothing to control, so the system bars are left as
    // they are.
    val activity = LocalActivity.current ?: return
    val window = activity.window ?: return
    val view = LocalView.current
    // The controller is created again only when the window or view changes.
    val controller = remember(window, view) { WindowCompat.getInsetsController(window, view) }
    LaunchedEffect(visible) {
        // The behaviour is set on every change so that hidden bars can be brought back for a
        // moment with a swipe.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        if (visible) controller.show(WindowInsetsCompat.Type.systemBars())
        else controller.hide(WindowInsetsCompat.Type.systemBars())
    }
    // Keyed on the controller, so the cleanup from SystemBarsDisposable runs when this leaves
    // composition or when the controller is replaced.
    DisposableEffect(controller) { SystemBarsDisposable(controller) }
}

// Translucent background of the toolbar and the video controls.
private val BarBackground = Color(0x99000000)

// ---------------- Image ----------------

@Composable
private fun ImagePage(item: MediaItem, onTap: () -> Unit) {
    val config = LocalConfiguration.current
    val density = LocalDensity.current
    // The decode limit is the longer screen side in pixels, capped at 2048. For example, 915 dp at
    // density 2.625 rounds to 2402 px, so 2048 is used.
    val maxSide = with(density) {
        config.screenWidthDp.coerceAtLeast(config.screenHeightDp).dp.roundToPx()
    }.coerceAtMost(2048)

    // Animated GIF painting is only used on API 28 (P) and later; older versions send GIFs down
    // the same still-decode path as other images.
    val painter: Painter? = if (isGif(item.mime) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        rememberAnimatedPainter(item.path, maxSide)
    } else {
        // The value starts as null and is replaced once decoding finishes. Changing the path
        // restarts the decode.
        produceState<Painter?>(null, item.path) {
            value = MediaDecode.full(item.path, maxSide)?.let { BitmapPainter(it.asImageBitmap()) }
        }.value
    }
    // Render nothing while decoding or when the file can't be decoded.
    val p = painter ?: return

    ZoomableImage(p, onTap)
}

// Pinch-zoom + pan + double-tap zoom/reset. Clamped to content bounds.
@Composable
private fun ZoomableImage(painter: Painter, onTap: () -> Unit) {
    // Scale, offset and size are shared by the tap handler and the pinch handler; the size is
    // needed to clamp panning to the content.
    val scale = remember { mutableFloatStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    val size = remember { mutableStateOf(androidx.compose.ui.unit.IntSize.Zero) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .onSizeChanged { size.value = it }
            .pointerInput(painter) {
                // A double tap zooms to 2.5 at the tap point, or back to 1 if the image is already
                // zoomed. Keying on the painter restarts both handlers when the image changes.
                detectTapGestures(
                    onTap = { onTap() },
                    onDoubleTap = { tap ->
                        zoomTo(size, offset, scale, painter, if (scale.floatValue > 1f) 1f else 2.5f, tap)
                    },
                )
            }
            .pointerInput(painter) { awaitEachGesture { zoomGestures(scale, offset, size, painter) } },
    ) {
        Image(
            painter = painter,
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // Zoom is applied as a layer transform, so gestures only redraw the image and
                    // never trigger a re-layout or a new decode.
                    scaleX = scale.floatValue; scaleY = scale.floatValue
                    translationX = offset.value.x; translationY = offset.value.y
                },
            contentScale = ContentScale.Fit,
        )
    }
}

// ---------------- Video ----------------

@Composable
private fun VideoPage(item: MediaItem, active: Boolean, controls: Boolean, onTap: () -> Unit) {
    val context = LocalContext.current
    // A new VideoView is made only when the path changes, so recomposition keeps the same player.
    val videoView = remember(item.path) { VideoView(context) }
    var prepared by remember { mutableStateOf(false) }
    var playing by remember { mutableStateOf(false) }
    var position by remember { mutableLongStateOf(0L) }
    var duration by remember { mutableLongStateOf(0L) }

    // The listeners are attached before setVideoPath so the prepared callback is in place before
    // preparation can finish.
    DisposableEffect(videoView) {
        videoView.setOnPreparedListener { mp: MediaPlayer ->
            duration = mp.duration.toLong()
            // Until this is true, the play/pause effect does nothing and the slider stays
            // disabled.
            prepared = true
            Logx.d("video prepared ${item.path} ${duration}ms")
        }
        // Setting position to duration leaves the slider at the end, and clearing playing stops
        // the ticker.
        videoView.setOnCompletionListener { playing = false; position = duration }
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        videoView.setOnErrorListener { _, what, extra ->
            Logx.w("video error $what/$extra ${item.path}"); toast(context, context.getString(R.string.error)); true
        }
        videoView.setVideoPath(item.path)
        VideoPageDisposable(videoView)
    }

    // Only the active page plays (autoplay); others pause.
    LaunchedEffect(active, prepared) {
        // The effect is keyed on prepared as well, so a page that becomes active before
        // preparation starts playing as soon as it is prepared.
        if (prepared) {
            if (active) videoView.start() else videoView.pause()
            playing = active
        }
    }
    // Progress ticker while playing.
    LaunchedEffect(playing) {
        // Polls every 200 ms. The loop ends when playing turns false or the effect is cancelled by
        // a change of key.
        while (playing) { position = videoView.currentPosition.toLong(); delay(200) }
    }

    Box(Modifier.fillMaxSize()) {
        // Wrap-content layout params (-2) centred in a full-screen FrameLayout keep the video at
        // its own size instead of stretching it.
        AndroidView(
            factory = { ctx -> FrameLayout(ctx).apply { addView(videoView, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER)) } },
            modifier = Modifier.fillMaxSize(),
        )
        // Tap anywhere toggles the bars.
        Box(Modifier.fillMaxSize().pointerInput(Unit) { detectTapGestures(onTap = { onTap() }) })

        androidx.compose.animation.AnimatedVisibility(
            visible = controls,
            enter = androidx.compose.animation.fadeIn(),
            exit = androidx.compose.animation.fadeOut(),
            modifier = Modifier.align(Alignment.BottomCenter),
        ) {
            Row(
                Modifier.fillMaxWidth().background(BarBackground)
                    .navigationBarsPadding().padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                ToolbarIcon(if (playing) R.drawable.ic_pause_circle_fill_white_48dp else R.drawable.ic_play_circle_fill_white_48dp, {
                    // The local flag is flipped by hand because VideoView does not report pause or
                    // start back to this code.
                    if (playing) videoView.pause() else videoView.start()
                    playing = !playing
                })
                Text(formatDuration(position), color = Color.White, fontSize = 13.sp)
                // Before duration is known it is 0, so the fraction falls back to 0 rather than
                // dividing by zero.
                val fraction = if (duration > 0) position.toFloat() / duration else 0f
                // Each drag step seeks at once. With a duration of 60000 ms and f = 0.25, position
                // becomes 15000 and seekTo(15000) is called.
                Slider(
                    value = fraction,
                    onValueChange = { f -> position = (duration * f).toLong(); videoView.seekTo(position.toInt()) },
                    modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
                    enabled = prepared,
                    colors = SliderDefaults.colors(
                        thumbColor = Color.White, activeTrackColor = Color.White,
                        inactiveTrackColor = Color.White.copy(alpha = 0.3f),
                    ),
                )
                // Shows 0 until the video is prepared and reports its duration.
                Text(formatDuration(duration), color = Color.White, fontSize = 13.sp)
                Spacer(Modifier.width(8.dp))
            }
        }
    }
}
