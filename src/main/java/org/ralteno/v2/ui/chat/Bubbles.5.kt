package org.ralteno.v2.ui.chat

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import org.ralteno.v2.R
import org.ralteno.v2.core.DownloadState
import org.ralteno.v2.core.Message

@Composable
private fun DownloadPill(m: Message, progress: Float?, onDownload: () -> Unit) {
    // Messages with no download state show no pill at all.
    val state = m.download ?: return
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(18.dp))
            .background(Color(0x99000000))
            .then(if (state != DownloadState.Downloading) Modifier.clickable(onClick = onDownload) else Modifier)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (state == DownloadState.Downloading) {
            CircularProgressIndicator(
                progress = { progress ?: 0f },
                modifier = Modifier.size(18.dp),
                color = Color.White,
                strokeWidth = 2.dp,
                trackColor = Color(0x44FFFFFF),
            )
        } else {
            Image(painterResource(R.drawable.ic_download_white_24dp), contentDescription = null, modifier = Modifier.size(18.dp))
        }
        Spacer(Modifier.width(8.dp))
        Text(
            text = downloadLabel(state, progress) + "  " + formatSize(m.size),
            color = if (state == DownloadState.Failed) Color(0xFFFF8A80) else Color.White,
            fontSize = 14.sp,
        )
    }
}

@Composable
private fun downloadLabel(state: DownloadState, progress: Float?): String = when (state) {
    DownloadState.Available -> stringResource(R.string.download)
    // Progress is a fraction from 0 to 1, so 0.42 shows as " 42%". A null progress leaves the
    // label without a percentage.
    DownloadState.Downloading -> stringResource(R.string.downloading) + (progress?.let { " ${((it) * 100f).roundToInt()}%" } ?: "")
    DownloadState.Failed -> stringResource(R.string.download_failed)
}
