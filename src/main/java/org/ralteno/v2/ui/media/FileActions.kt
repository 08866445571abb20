package org.ralteno.v2.ui.media

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.ralteno.v2.Logx
import org.ralteno.v2.R
import org.ralteno.v2.ui.common.toast

/**
 * Hands files out of the app: a copy in the public Downloads folder, a share through
 * [SharedFileProvider] URIs, a copy in the gallery.
 */
object FileActions {
    /** Copies [path] to Downloads as [name]; false when the copy could not be written. */
    suspend fun export(context: Context, path: String, name: String, mime: String): Boolean =
        withContext(Dispatchers.IO) { publish(context, Environment.DIRECTORY_DOWNLOADS, path, name, mime) }

    /** Copies [path] to Pictures, or to Movies for a video; false when the copy could not be written. */
    suspend fun saveToGallery(context: Context, path: String, mime: String): Boolean = withContext(Dispatchers.IO) {
        val dir = if (isVideo(mime)) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES
        publish(context, dir, path, File(path).name, mime)
    }

    /** Offers the files to other apps as content URIs of `${packageName}.files`, read access granted. */
    fun share(context: Context, paths: List<String>, mimes: List<String>) {
        val uris = ArrayList<Uri>(paths.map { FileProvider.getUriForFile(context, "${context.packageName}.files", File(it)) })
        val intent = if (uris.size == 1) {
            Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
        } else {
            Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        }
        // Mixed types are offered as any type.
        intent.setType(mimes.distinct().singleOrNull() ?: "*/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            context.startActivity(Intent.createChooser(intent, null))
        } catch (e: ActivityNotFoundException) {
            toast(context, context.getString(R.string.no_app_to_handle_data))
        }
    }

    /**
     * From API 29 a MediaStore entry under [dir], written while pending; below it a file in the
     * public [dir] (a name already there gets a time prefix), then scanned into the MediaStore.
     */
    private fun publish(context: Context, dir: String, path: String, name: String, mime: String): Boolean = try {
        if (Build.VERSION.SDK_INT >= 29) {
            val collection = when (dir) {
                Environment.DIRECTORY_DOWNLOADS -> MediaStore.Downloads.EXTERNAL_CONTENT_URI
                Environment.DIRECTORY_MOVIES -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                else -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            }
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                put(MediaStore.MediaColumns.RELATIVE_PATH, dir)
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val resolver = context.contentResolver
            val uri = resolver.insert(collection, values) ?: throw IllegalStateException("no media store entry")
            resolver.openOutputStream(uri)!!.use { out -> File(path).inputStream().use { it.copyTo(out) } }
            resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        } else {
            @Suppress("DEPRECATION")
            val folder = Environment.getExternalStoragePublicDirectory(dir).apply { mkdirs() }
            val target = File(folder, name).let { if (it.exists()) File(folder, "${System.currentTimeMillis()}-$name") else it }
            File(path).copyTo(target)
            MediaScannerConnection.scanFile(context, arrayOf(target.path), arrayOf(mime), null)
        }
        Logx.i("published ${File(path).name} to $dir")
        true
    } catch (e: Exception) {
        Logx.w("publish to $dir failed", e)
        false
    }
}

/**
 * Runs an action that writes shared storage. Below API 29 it needs WRITE_EXTERNAL_STORAGE: the
 * action runs once granted, a denial shows a hint instead.
 */
@Composable
fun rememberStorageAccess(): (() -> Unit) -> Unit {
    val context = LocalContext.current
    val pending = remember { arrayOfNulls<() -> Unit>(1) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) pending[0]?.invoke() else toast(context, context.getString(R.string.perm_explain_access_to_storage_denied))
        pending[0] = null
    }
    return { action ->
        if (Build.VERSION.SDK_INT >= 29 ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        ) {
            action()
        } else {
            pending[0] = action
            launcher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }
}
