package org.ralteno.v2.ui.common

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import org.ralteno.v2.Logx
import org.ralteno.v2.R
import org.ralteno.v2.ui.theme.LocalRalteNoColors

private const val AVATAR_SIZE = 512

/** Center-crop to a square and scale down to at most AVATAR_SIZE pixels per side. */
private fun squareScaled(src: Bitmap): Bitmap {
    val side = minOf(src.width, src.height)
    // Offsets center the square. For example, 1200×800 gives side 800 at x offset 200 and y offset
    // 0.
    var cropped = Bitmap.createBitmap(src, (src.width - side) / 2, (src.height - side) / 2, side, side)
    // Smaller images keep their own size and are never upscaled, so 300×300 stays 300×300.
    if (side > AVATAR_SIZE) {
        cropped = Bitmap.createScaledBitmap(cropped, AVATAR_SIZE, AVATAR_SIZE, true)
    }
    return cropped
}

fun saveAvatar(context: Context, bitmap: Bitmap): String {
    val dir = File(context.filesDir, "avatars").apply { mkdirs() }
    // The timestamp gives every save a new path. Earlier avatar files are not removed here.
    val file = File(dir, "avatar-${System.currentTimeMillis()}.jpg")
    file.outputStream().use { squareScaled(bitmap).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    Logx.d("avatar saved ${file.name}")
    return file.absolutePath
}

/**
 * Any decode or write failure is logged and yields null instead of throwing.
 */
fun saveAvatar(context: Context, uri: Uri): String? =
    runCatching {
        val source = ImageDecoder.createSource(context.contentResolver, uri)
        // Software allocation keeps the decoded pixels readable by the crop, scale and JPEG
        // compress steps that follow.
        val bitmap = ImageDecoder.decodeBitmap(source) { decoder, _, _ ->
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
        saveAvatar(context, bitmap)
    }.onFailure { Logx.w("avatar decode failed", it) }.getOrNull()

/**
 * Gallery / camera / delete chooser. The CAMERA permission is requested only
 * when the camera option is picked.
 */
@Composable
fun AvatarChooser(
    hasAvatar: Boolean,
    onDismiss: () -> Unit,
    onResult: (String?) -> Unit,
) {
    val context = LocalContext.current
    val c = LocalRalteNoColors.current

    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        onDismiss()
        // A cancelled pick or a failed decode only dismisses the dialog, and onResult is not
        // called.
        uri?.let { saveAvatar(context, it)?.let(onResult) }
    }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bmp ->
        onDismiss()
        bmp?.let { onResult(saveAvatar(context, it)) }
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            // The camera opens only after the permission is granted.
            camera.launch(null)
        } else {
            onDismiss()
            toast(context, context.getString(R.string.perm_explain_access_to_camera_denied))
        }
    }

    RalteNoDialog(onDismiss, title = stringResource(R.string.profile_image_select)) {
        val item: @Composable (Int, () -> Unit) -> Unit = { label, action ->
            Text(
                text = stringResource(label),
                color = c.text,
                fontSize = 16.sp,
                modifier = Modifier.fillMaxWidth().clickable(onClick = action).padding(horizontal = 24.dp, vertical = 14.dp),
            )
        }
        item(R.string.tab_gallery) {
            gallery.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
        item(R.string.camera) {
            permission.launch(Manifest.permission.CAMERA)
        }
        if (hasAvatar) {
            item(R.string.profile_image_delete) {
                onDismiss()
                // A null result means the avatar is to be deleted.
                onResult(null)
            }
        }
    }
}
