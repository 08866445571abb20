package org.ralteno.v2.ui.chat

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import org.ralteno.v2.R
import org.ralteno.v2.core.Message
import org.ralteno.v2.core.MessageKind
import org.ralteno.v2.ui.media.MediaThumbnail

@Composable
private fun MediaContent(
    m: Message,
    out: Boolean,
    overlayFooter: Boolean,
    progress: Float?,
    onDownload: () -> Unit,
) {
    // Aspect ratio from the media size, clamped; square when the size is unknown.
    val ratio = if (m.width > 0 && m.height > 0)
        (m.width.toFloat() / m.height).coerceIn(0.5f, 2.0f) else 1f
    // Height follows from the width and the clamped ratio. A 4000×1000 image gives 4.0, clamped to
    // 2.0, so a 240dp-wide box is 120dp tall. The clip rounds the thumbnail and every overlay
    // drawn inside.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(ratio)
            .clip(RoundedCornerShape(8.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        // While a download is pending, a grey placeholder with the pill replaces the thumbnail.
        if (m.download != null) {
            Box(modifier = Modifier.fillMaxSize().background(Color(0xFF8E8E93)), contentAlignment = Alignment.Center) {
                DownloadPill(m, progress, onDownload)
            }
        } else {
            MediaThumbnail(
                file = m.file.orEmpty(),
                mime = m.mime.orEmpty(),
                modifier = Modifier.fillMaxWidth().fillMaxHeight(),
            )
        }
        // The play icon appears only once the media is present, so it never covers the centered
        // download pill.
        if (m.kind == MessageKind.Video && m.download == null) {
            Image(
                painter = painterResource(R.drawable.ic_play_circle_fill_white_48dp),
                contentDescription = null,
                modifier = Modifier.align(Alignment.Center).size(56.dp),
            )
        }
        // The footer is drawn last in the Box so it sits above the thumbnail and the play icon.
        if (overlayFooter) {
            Footer(
                m,
                out,
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(6.dp)
                    .background(Color(0x99000000), RoundedCornerShape(10.dp))
                    .padding(horizontal = 6.dp, vertical = 1.dp),
                onImage = true,
            )
        }
    }
}

@Composable
private fun StickerBubble(m: Message, out: Boolean) {
    Column(horizontalAlignment = if (out) Alignment.End else Alignment.Start) {
        // Fit keeps the whole sticker inside the fixed 175dp square without cropping.
        MediaThumbnail(
            file = m.file.orEmpty(),
            mime = m.mime ?: "image/webp",
            modifier = Modifier.size(175.dp),
            contentScale = ContentScale.Fit,
        )
        Footer(
            m, out,
            Modifier
                .padding(top = 2.dp)
                .background(Color(0x99000000), RoundedCornerShape(10.dp))
                .padding(horizontal = 6.dp, vertical = 1.dp),
            onImage = true,
        )
    }
}
