/*
 * Decodes, crops and stores profile pictures as JPEG files in app-private storage, and draws round
 * avatars from those files or from a name-derived colour and initial. AvatarChooser runs the
 * picker dialog: gallery picks go through the Uri overload of saveAvatar, camera previews go
 * through the Bitmap overload, and both hand the saved absolute path to onResult, while delete
 * hands it null. The camera launcher is started only from the permission launcher's callback,
 * after a grant. Avatar, ChatAvatar and AvatarPicker read a stored path back and decode it on the
 * IO dispatcher.
 */
package org.ralteno.v2.ui.common

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.ralteno.v2.Logx
import org.ralteno.v2.R
import org.ralteno.v2.ui.theme.LocalRalteNoColors

/**
 * Larger squares are scaled down to this side length, while smaller ones keep their size and are
 * never scaled up.
 */
private const val AVATAR_SIZE = 512

/** Center-crop to a square and scale down to at most AVATAR_SIZE pixels per side. */
private fun squareScaled(src: Bitmap): Bitmap {
    val side = minOf(src.width, src.height)
    // For a 1200x800 source, side is 800 and the crop starts at x 200, y 0; for 300x400, side is
    // 300 and the crop starts at x 0, y 50.
    var cropped = Bitmap.createBitmap(src, (src.width - side) / 2, (src.height - side) / 2, side, side)
    if (side > AVATAR_SIZE) {
        cropped = Bitmap.createScaledBitmap(cropped, AVATAR_SIZE, AVATAR_SIZE, true)
    }
    return cropped
}

/**
 * A new timestamped file is written on every call, so earlier avatar files are not overwritten.
 * Errors from writing are thrown to the caller, while the Uri overload wraps this call in
 * runCatching.
 */
fun saveAvatar(context: Context, bitmap: Bitmap): String {
    val dir = File(context.filesDir, "avatars").apply { mkdirs() }
    val file = File(dir, "avatar-${System.currentTimeMillis()}.jpg")
    // JPEG quality 90 is applied after the crop and scale, so the file holds at most a 512x512
    // image.
    file.outputStream().use { squareScaled(bitmap).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    Logx.d("avatar saved ${file.name}")
    return file.absolutePath
}

/**
 * Returns null when decoding or saving fails, and the failure is logged.
 */
fun saveAvatar(context: Context, uri: Uri): String? =
    runCatching {
        val source = ImageDecoder.createSource(context.contentResolver, uri)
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
        // A cancelled pick gives a null uri, and a failed save gives null, so neither reaches
        // onResult. This keeps those cases from looking like the delete action, which passes null
        // on purpose.
        uri?.let { saveAvatar(context, it)?.let(onResult) }
    }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bmp ->
        onDismiss()
        bmp?.let { onResult(saveAvatar(context, it)) }
    }
    // The camera is launched only after permission is granted. On a grant, the dialog stays open
    // until the camera result arrives. On a denial, it closes and a toast explains why.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            camera.launch(null)
        } else {
            onDismiss()
            toast(context, context.getString(R.string.perm_explain_access_to_camera_denied))
        }
    }

    RalteNoDialog(onDismiss, title = stringResource(R.string.profile_image_select)) {
        // Shared row builder: each option is a full-width clickable text row that shows a string
        // resource and runs its action.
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
        // Delete is offered only when an avatar exists, and it reports null to mean the picture is
        // removed.
        if (hasAvatar) {
            item(R.string.profile_image_delete) {
                onDismiss()
                onResult(null)
            }
        }
    }
}

/**
 * avatarColor indexes these twelve colours with floorMod, so a negative hashCode still maps into
 * 0..11.
 */
private val AvatarPalette = listOf(
    0xFFE57373, 0xFFF06292, 0xFFBA68C8, 0xFF9575CD, 0xFF7986CB, 0xFF64B5F6,
    0xFF4DB6AC, 0xFF81C784, 0xFFDCE775, 0xFFFFB74D, 0xFFA1887F, 0xFF90A4AE,
).map { Color(it) }

/** A colour picked by [name]'s hash, so one name always gets the same colour. */
fun avatarColor(name: String): Color = AvatarPalette[Math.floorMod(name.hashCode(), AvatarPalette.size)]

/** Round avatar: the image at [avatarPath], else the name's initial on [avatarColor]. */
@Composable
fun Avatar(name: String, avatarPath: String?, size: Dp) {
    // The decode restarts whenever avatarPath changes. Until it finishes, or if decodeFile returns
    // null for a missing or unreadable file, the initial is shown.
    val image by produceState<ImageBitmap?>(null, avatarPath) {
        value = avatarPath?.let { withContext(Dispatchers.IO) { BitmapFactory.decodeFile(it)?.asImageBitmap() } }
    }
    Box(Modifier.size(size).clip(CircleShape).background(avatarColor(name)), contentAlignment = Alignment.Center) {
        // The fallback is the first non-blank character, uppercased, or "#" for a blank name. Its
        // font size is 45% of the avatar size, so a 40dp avatar gets 18dp text.
        image?.let { Image(it, null, Modifier.size(size), contentScale = ContentScale.Crop) } ?: Text(
            name.trim().firstOrNull()?.uppercase() ?: "#",
            color = Color.White,
            fontSize = with(LocalDensity.current) { (size * 0.45f).toSp() },
        )
    }
}

/** [Avatar], or the saved-messages icon for the self chat. */
@Composable
fun ChatAvatar(name: String, avatarPath: String?, isSelf: Boolean, size: Dp) {
    // Chats other than the self chat draw the plain Avatar.
    if (!isSelf) return Avatar(name, avatarPath, size)
    Box(Modifier.size(size).clip(CircleShape).background(LocalRalteNoColors.current.dialogAccent), contentAlignment = Alignment.Center) {
        Icon(painterResource(R.drawable.ic_saved_messages), null, Modifier.size(size * 0.55f), tint = Color.White)
    }
}

/** The profile picture at [avatar], or a camera placeholder; tapping calls [onClick]. */
@Composable
fun AvatarPicker(avatar: String?, size: Dp, onClick: () -> Unit) {
    Box(Modifier.size(size).clip(CircleShape).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        if (avatar != null) {
            // The name is empty, so while the image loads or if it fails to decode, this shows "#"
            // on avatarColor("").
            Avatar("", avatar, size)
        } else {
            Box(Modifier.size(size).background(LocalRalteNoColors.current.hint), contentAlignment = Alignment.Center) {
                Icon(painterResource(R.drawable.ic_camera_alt_white_24dp), null, tint = Color.White)
            }
        }
    }
}
