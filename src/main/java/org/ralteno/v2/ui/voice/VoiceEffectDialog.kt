/*
 * Shows a dialog where the user previews a voice recording under each VoiceEffect and sends one
 * variant. Selecting an effect renders it once on a background dispatcher. The recording is
 * decoded on first use, and both the decoded samples and the rendered files are cached in
 * remembered state. The player and radio buttons wait until the selected effect's file exists.
 * Sending passes that file and a duration scaled by the effect's speed to onSend. On dispose,
 * every effect file except the sent one is deleted.
 */
package org.ralteno.v2.ui.voice

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.ralteno.v2.Logx
import org.ralteno.v2.R
import org.ralteno.v2.ui.common.RalteNoDialog
import org.ralteno.v2.ui.common.toast
import org.ralteno.v2.ui.theme.LocalRalteNoColors

/** Round up to the nearest second. */
fun roundUpSeconds(ms: Double): Long = ceil(ms / 1000.0).toLong() * 1000L

/** Each effect is rendered to its own file so switching is instant afterwards. */
private fun effectFile(recording: File, effect: VoiceEffect): File =
    if (effect == VoiceEffect.ORIGINAL) {
        // ORIGINAL maps to the recording itself, so the dispose cleanup also deletes the raw
        // recording unless it was the file sent.
        recording
    } else {
        // For a recording "a.m4a" and an effect named X this yields "a-x.m4a". A path without
        // ".m4a" keeps its whole name and still gets the suffix and extension appended.
        File(recording.path.removeSuffix(".m4a") + "-${effect.name.lowercase()}" + ".m4a")
    }

/**
 * Apply a voice effect to the recording before sending it: play the recording,
 * pick an effect (ORIGINAL first, each rendering as soon as it is selected), and
 * send the result.
 */
@Composable
fun VoiceEffectDialog(
  recording: File,
  recordedMs: Long,
  onSend: (audioFile: File, durationMs: Long) -> Unit,
  onClose: () -> Unit,
) {
  val colors = LocalRalteNoColors.current
  val context = LocalContext.current
  val scope = rememberCoroutineScope()

  // A key is present only once its file is fully rendered. ORIGINAL is seeded so it can be
  // previewed without rendering.
  val files = remember { mutableStateMapOf(VoiceEffect.ORIGINAL to recording) }
  var selected by remember { mutableStateOf(VoiceEffect.ORIGINAL) }
  // Decoded PCM of the recording, kept so later renders skip decoding.
  var samples by remember { mutableStateOf<FloatArray?>(null) }
  var sent by remember { mutableStateOf<File?>(null) }

  // Delete the recording and its rendered variants, except the one that was sent.
  DisposableEffect(Unit) {
    // Reads the latest sent value at dispose time, so the file handed to onSend survives while
    // every other variant is removed.
    onDispose { VoiceEffect.entries.map { effectFile(recording, it) }.filter { it != sent }.forEach(File::delete) }
  }

  // For example, recordedMs 4200 at speed 1.5 gives 2800 ms, which rounds up to 3000.
  fun durationOf(effect: VoiceEffect): Long = roundUpSeconds(recordedMs / effect.speed)

  fun select(effect: VoiceEffect) {
    selected = effect
    // An effect already in files only switches the selection and starts no render.
    if (effect in files) return
    Logx.d("voice effect render $effect")
    scope.launch {
      try {
        val file =
          withContext(Dispatchers.Default) {
            val t0 = System.currentTimeMillis()
            // Decodes only on the first render, then stores the result for reuse.
            val input = samples ?: VoiceCodec.decode(recording).also { samples = it }
            val rendered = effect.apply(input, VoiceCodec.RATE)
            val out = effectFile(recording, effect)
            VoiceCodec.encode(rendered, out)
            // A cancellation may have landed while rendering: don't leave a
            // stale rendered file behind.
            if (!isActive) out.delete()
            Logx.i("voice effect $effect ${input.size} -> ${rendered.size} samples in ${System.currentTimeMillis() - t0} ms")
            out
          }
        // Runs back on the composition scope. Adding the key recomposes the dialog, which shows
        // the player and re-enables the choices.
        files[effect] = file
      } catch (e: CancellationException) {
        // Rethrown so that cancellation when the dialog leaves composition is not reported as a
        // render failure.
        throw e
      } catch (e: Exception) {
        Logx.w("voice effect $effect failed", e)
        toast(context, context.getString(R.string.chat_unable_to_record_audio))
        // Any render or decode error ends the dialog, and its dispose then removes the files.
        onClose()
      }
    }
  }

  fun send() {
    // Does nothing while the selected effect is still rendering.
    val file = files[selected] ?: return
    // Set before onClose so the dispose cleanup skips this file.
    sent = file
    val duration = durationOf(selected)
    Logx.i("voice send effect=${selected} ${file.name} duration=$duration")
    onSend(file, duration)
    onClose()
  }

  RalteNoDialog(
    onDismiss = onClose,
    title = stringResource(R.string.voice_effect_title),
    confirm = stringResource(R.string.menu_send) to { send() },
    negative = stringResource(R.string.cancel) to onClose,
  ) {
    // System back closes the dialog like the cancel button.
    BackHandler(onBack = onClose)

    // Null while the selected effect renders, which shows the spinner and disables every choice.
    val preview = files[selected]
    Box(
      modifier = Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 32.dp),
      contentAlignment = Alignment.CenterStart,
    ) {
      if (preview != null) {
        AudioPlayer(path = preview.path, durationMs = durationOf(selected), modifier = Modifier.fillMaxWidth())
      } else {
        CircularProgressIndicator(
          modifier = Modifier.size(32.dp).align(Alignment.Center),
          color = colors.dialogAccent,
          strokeWidth = 3.dp,
        )
      }
    }
    Row(
      modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top,
    ) {
      VoiceEffect.entries.forEach { effect ->
        Row(
          modifier = Modifier.weight(1f).clickable(enabled = preview != null) { select(effect) },
          verticalAlignment = Alignment.CenterVertically,
        ) {
          RadioButton(selected = selected == effect, onClick = { select(effect) }, enabled = preview != null)
          Text(stringResource(effect.title), color = colors.text, fontSize = 14.sp)
        }
      }
    }
  }
}
