package org.ralteno.v2.ui.onboarding

import android.content.Context
import android.net.Uri
import java.io.File
import org.ralteno.v2.ui.chat.importUri

/** Imports the picked [uri] and returns the resulting file. */
internal suspend fun importWelcomeFile(context: Context, uri: Uri): File =
    importUri(context, uri).first
