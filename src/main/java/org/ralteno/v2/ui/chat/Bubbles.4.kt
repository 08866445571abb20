package org.ralteno.v2.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.ralteno.v2.R
import org.ralteno.v2.core.DownloadState
import org.ralteno.v2.core.Message
import org.ralteno.v2.ui.theme.accent
import org.ralteno.v2.ui.theme.failedRed
import org.ralteno.v2.ui.theme.LocalRalteNoColors

// Lays out the body of a file message bubble:
// a circular icon with optional download progress, followed by the file name and size line.
@Composable
private fun FileContent(
    m: Message,
    progress: Float?,
    onDownload: () -> Unit,
) {
    val c = LocalRalteNoColors.current
    Row(
        modifier = Modifier
            .padding(horizontal = 4.dp, vertical = 4.dp)
            .widthIn(min = 200.dp)
            .then(
                // Only a pending, not yet running download can be started by a tap
                if (m.download != null && m.download != DownloadState.Downloading) {
                    // Any non-null state other than Downloading passes this check, Failed
                    // included.
                    Modifier.clickable(onClick = onDownload)
                } else {
                    Modifier
                }
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(accent),
            contentAlignment = Alignment.Center,
        ) {
            if (m.download == DownloadState.Downloading) {
                // Box stacks its children in order, so this 40dp ring sits under the icon inside
                // the 44dp circle; a null progress shows an empty ring rather than an
                // indeterminate spinner.
                CircularProgressIndicator(
                    progress = { progress ?: 0f },
                    modifier = Modifier.size(40.dp),
                    color = Color.White,
                    strokeWidth = 3.dp,
                    trackColor = Color(0x44FFFFFF),
                )
            }
            // The download arrow shows for every non-null download state, Downloading and Failed
            // included; the plain file icon only when download is null.
            Image(
                painter = painterResource(if (m.download != null) R.drawable.ic_download_white_24dp else R.drawable.ic_insert_drive_file_white_24dp),
                contentDescription = null, modifier = Modifier.size(24.dp),
            )
        }
        Spacer(modifier = Modifier.width(10.dp))
        Column(horizontalAlignment = Alignment.Start) {
            // Falls back to the preview text when the message carries no file name.
            Text(
                text = m.fileName ?: previewText(LocalContext.current, m),
                color = c.bubbleText, fontSize = 16.sp, maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Null when there is no download state, so only the size is shown.
            val stateLabel = m.download?.let { downloadLabel(it, progress) }
            // listOfNotNull drops whichever part is null, so " · " appears only between two
            // present parts; if both are null the line is empty.
            Text(
                text = listOfNotNull(formatSize(m.size), stateLabel).joinToString(" · "),
                color = if (m.download == DownloadState.Failed) failedRed else c.preview,
                fontSize = 13.sp,
            )
        }
    }
}
