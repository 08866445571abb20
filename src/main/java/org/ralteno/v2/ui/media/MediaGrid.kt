/*
 * Renders media items as thumbnails and as a dated timeline grid. MediaGrid groups items under
 * relative-date labels, splits each group into rows of three, and draws each cell with
 * MediaThumbnail. MediaThumbnail picks one of two image sources. Items that isGif accepts use an
 * animated painter on API 28 and up. Every other item gets a bitmap that rememberThumb takes from
 * the MediaDecode cache or decodes in the background. Until an image is available the cell shows a
 * flat placeholder, and video items get a play badge on top.
 */
package org.ralteno.v2.ui.media

import android.content.Context
import android.os.Build
import android.text.format.DateFormat
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import org.ralteno.v2.ui.theme.LocalRalteNoColors
import org.ralteno.v2.ui.voice.formatDuration

/**
 * Thumbnail of one media item. GIFs animate on API 28+, other items show a
 * decoded thumbnail sized to the cell (rounded up to 256px steps, 256..1024).
 * Videos get a play badge and, on larger cells, their duration.
 */
@Composable
fun MediaThumbnail(
    path: String,
    mime: String,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
) {
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        // The cell's pixel width decides the decode size. In an unbounded layout it falls back to
        // 200dp converted to pixels.
        val bound = if (constraints.hasBoundedWidth) {
            constraints.maxWidth
        } else {
            with(LocalDensity.current) { 200.dp.roundToPx() }
        }
        // Rounds up to a multiple of 256 and then clamps. For example, 300px becomes 555/256=2,
        // giving 512, and 100px becomes 256. A width of 2000px rounds to 2048 and is clamped to
        // 1024. Close cell widths therefore share one maxSide, and with it one cache and remember
        // key.
        val maxSide = ((bound + 255) / 256 * 256).coerceIn(256, 1024)
        val animate = isGif(mime) && Build.VERSION.SDK_INT >= 28
        // The thumb is only loaded for non-animated items. Animated items keep thumb null, so they
        // never show a duration label.
        val thumb = if (animate) null else rememberThumb(path, mime, maxSide)
        val painter: Painter? = if (animate) {
            rememberAnimatedPainter(path, maxSide)
        } else {
            // Keying on the bitmap makes the painter rebuild only when a new bitmap arrives, not
            // on every recomposition.
            thumb?.bitmap?.let { bitmap -> remember(bitmap) { BitmapPainter(bitmap.asImageBitmap()) } }
        }
        if (painter != null) {
            Image(
                painter = painter,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = contentScale,
            )
        } else {
            // This placeholder shows while decoding runs, and stays if the decode returns null.
            Box(Modifier.matchParentSize().background(LocalRalteNoColors.current.pinned))
        }
        if (isVideo(mime)) {
            // This uses maxWidth in dp, not the pixel bound. Cells narrower than 96dp get the
            // smaller badge and no duration label.
            val small = maxWidth < 96.dp
            Box(
                Modifier
                    .size(if (small) 24.dp else 40.dp)
                    .background(Color(0x99000000), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Default.PlayArrow,
                    contentDescription = null,
                    modifier = Modifier.size(if (small) 18.dp else 28.dp),
                    tint = Color.White,
                )
            }
            // A duration of zero or less, or a missing thumb, hides the label.
            val duration = thumb?.durationMs ?: 0L
            if (duration > 0L && !small) {
                Text(
                    text = formatDuration(duration),
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(4.dp)
                        .background(Color(0x99000000), RoundedCornerShape(4.dp))
                        .padding(horizontal = 4.dp, vertical = 1.dp),
                    color = Color.White,
                    fontSize = 11.sp,
                )
            }
        }
    }
}

/** Cached thumbnail if present, otherwise decoded in the background. */
@Composable
private fun rememberThumb(path: String, mime: String, maxSide: Int): Thumb? {
    // The first value comes straight from the cache, so a cache hit draws without a placeholder
    // frame. Keying on path and maxSide resets the state whenever either changes.
    var thumb by remember(path, maxSide) { mutableStateOf<Thumb?>(MediaDecode.cached(path, maxSide)) }
    // The effect restarts on the same keys as the state. It only decodes when the cache missed,
    // and if the decode returns null the state stays null.
    LaunchedEffect(path, maxSide) {
        if (thumb == null) {
            thumb = MediaDecode.thumb(path, mime, maxSide)
        }
    }
    return thumb
}

/**
 * Timeline of media items: dated section headers over a square-cell grid
 * of three columns. One square cell = one media item.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MediaGrid(
    items: List<MediaItem>,
    onOpen: (index: Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val colors = LocalRalteNoColors.current
    // Sections are recomputed only when items changes. withIndex keeps each item's position in
    // items, which is what onOpen receives. groupBy keeps labels in first-seen order and merges
    // items with the same label even when they are not adjacent.
    val sections = remember(items) {
        items.withIndex()
            .groupBy { sectionLabel(context, it.value.time) }
            .map { (label, iv) -> label to iv.chunked(3) }
    }
    LazyColumn(modifier.fillMaxSize()) {
        sections.forEach { (label, rows) ->
            stickyHeader(key = "h:$label") {
                Text(
                    text = label,
                    fontSize = 16.sp,
                    color = colors.preview,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(colors.pinned)
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                )
            }
            rows.forEach { row ->
                item(key = "r:${row.first().value.id}") {
                    Row(Modifier.fillMaxWidth()) {
                        row.forEach { (idx, item) ->
                            MediaThumbnail(
                                path = item.path,
                                mime = item.mime,
                                modifier = Modifier
                                    .weight(1f)
                                    .aspectRatio(1f)
                                    .padding(1.5.dp)
                                    .clickable { onOpen(idx) },
                            )
                        }
                        // Fills a short last row with empty weighted slots so its cells match full
                        // rows. A row of 2 gets one spacer.
                        repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
    }
}

/**
 * The branches are checked in order, so a date from the last few days counts as this week even if
 * it falls in the previous month.
 */
private fun sectionLabel(context: Context, ms: Long): String {
    val date = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate()
    val today = LocalDate.now()
    return when {
        // This matches today and the six days before it, plus any date after today.
        date > today.minusDays(7) -> context.getString(org.ralteno.v2.R.string.this_week)
        date.year == today.year && date.month == today.month ->
            context.getString(org.ralteno.v2.R.string.this_month)
        // Comparing both year and month of today minus one month means January maps to December of
        // the year before.
        date.year == today.minusMonths(1).year && date.month == today.minusMonths(1).month ->
            context.getString(org.ralteno.v2.R.string.last_month)
        else -> DateFormat.format(
            DateFormat.getBestDateTimePattern(Locale.getDefault(), "yMMMM"), ms,
        ).toString()
    }
}
