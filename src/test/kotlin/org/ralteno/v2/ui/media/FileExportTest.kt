/*
 * Tests exportFiles, which copies a chat message's file into the Downloads collection through the
 * content resolver. Robolectric's shadow resolver records the insert and update statements and
 * hands out a registered stream for the inserted row's uri, so the test can see the written bytes
 * and the values used. The success path ends with an update setting IS_PENDING to 0 and a "saved"
 * toast. A file missing on disk leads to the error toast instead.
 */
package org.ralteno.v2.ui.media

import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.ralteno.v2.R
import org.ralteno.v2.RalteNoApp
import org.ralteno.v2.core.MessageKind
import org.ralteno.v2.ui.chat.exportFiles
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class FileExportTest {
    /**
     * The real application instance, whose content resolver the shadow wraps.
     */
    private val app = ApplicationProvider.getApplicationContext<RalteNoApp>()

    @Test
    fun chatFileIsCopiedToDownloadsUnderItsName() {
        val f = ChatFixture.create()
        val source = File(app.cacheDir, "report.pdf").apply { writeText("%PDF body") }
        val message = runBlocking {
            // The value sendMedia returns is looked up with message() to get the message with its
            // stored file path.
            f.me.message(f.me.sendMedia(f.chat, MessageKind.File, source.path, "", null, null))
        }
        val resolver = shadowOf(app.contentResolver)
        // The shadow resolver counts ids up from this value, so the first insert gets id 1, the
        // uri registered below.
        resolver.setNextDatabaseIdForInserts(0)
        val written = ByteArrayOutputStream()
        // Everything exportFiles writes to the new Downloads row goes into this buffer.
        resolver.registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), written)

        runBlocking { exportFiles(listOf(message), app) }

        val insert = resolver.insertStatements.last()
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals("report.pdf", insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals(Environment.DIRECTORY_DOWNLOADS, insert.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertArrayEquals(source.readBytes(), written.toByteArray())
        // The last update clears the pending flag, which makes the finished file visible.
        assertEquals(0, resolver.updateStatements.last().contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        assertEquals(app.getString(R.string.saved), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun exportThatCannotWriteReportsAnError() {
        val f = ChatFixture.create()
        val source = File(app.cacheDir, "note.txt").apply { writeText("text") }
        val message = runBlocking {
            f.me.message(f.me.sendMedia(f.chat, MessageKind.File, source.path, "", null, null))
        }

        // The file is gone from the device by the time it is exported.
        File(message.file!!).delete()
        runBlocking { exportFiles(listOf(message), app) }

        assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast())
    }
}
