package org.ralteno.v2.ui.voice

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlin.math.abs
import kotlin.math.roundToInt
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.ralteno.v2.Logx
import org.ralteno.v2.R
import org.ralteno.v2.ui.theme.LocalRalteNoColors
import org.ralteno.v2.ui.theme.FailedRed

private const val MAX_MS = 55_000L

// Grey used for the slide-to-cancel hint.
private val HintGrey = Color(0xFF999999)

/** OvershootInterpolator(2f) — overshoot easing for the mic-circle pop-in. */
private val Overshoot = Easing { t -> val x = t - 1f; x * x * (3f * x + 2f) + 1f }

/** AnticipateOvershootInterpolator(2f) — pull-back + overshoot when the mic-circle hides/collapses. */
private val AnticipateOvershoot =
    Easing { t ->
        val s = 2f * 1.5f
        // The tension is 2 × 1.5 = 3, and both halves meet at 0.5 when t = 0.5. The first half
        // dips below 0 and the second half passes 1. When scale eases from 1 to 0, it swells above
        // 1 first and then ends below 0. At t = 0.9 the eased value is about 1.044, so scale is
        // about -0.044.
        if (t < 0.5f) (t * 2f).let { x -> 0.5f * x * x * ((s + 1f) * x - s) }
        else (t * 2f - 2f).let { x -> 0.5f * (x * x * ((s + 1f) * x + s) + 2f) }
    }

// Hold-to-record voice layer. The host composes the input row via [inputRow] and places [mic] in it;
// while recording, a timer bar covers the row and a record circle and lock pill float above the mic.
@Composable
fun VoiceRecorderLayer(
    enabled: Boolean,
    onVoice: (path: String, durationMs: Long) -> Unit,
    inputRow: @Composable (mic: @Composable () -> Unit) -> Unit,
) {
    val context = LocalContext.current
    val c = LocalRalteNoColors.current
    val density = LocalDensity.current
    // The application context keeps the remembered recorder from holding the activity.
    val rec = remember { VoiceRecorder(context.applicationContext) }
    // pointerInput is keyed only on rec, so the gesture loop is not restarted when enabled
    // changes. This state lets it read the current value.
    val enabledState = rememberUpdatedState(enabled)
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        Logx.i("voice permission granted=$granted")
    }

    var rowPos by remember { mutableStateOf(Offset.Zero) }
    var micCenter by remember { mutableStateOf(Offset.Zero) }
    var elapsed by remember { mutableLongStateOf(0L) }
    val scale = remember { Animatable(0f) }
    val circleAlpha = remember { Animatable(0f) }

    val recording = rec.phase != Phase.Idle
    // Drag thresholds: cancel at 120dp, lock at 100dp.
    val cancelPx = with(density) { 120.dp.toPx() }
    val lockPx = with(density) { 100.dp.toPx() }

    // Cancel any recording when leaving composition.
    DisposableEffect(Unit) { VoiceRecorderDisposable(rec) }

    // The circle pops in with Overshoot over 200ms and collapses over 300ms; the lock pill entry
    // animates alongside.
    LaunchedEffect(recording) {
        if (recording) {
            // Launched separately so the fade runs alongside the scale animation instead of after
            // it.
            launch { animateEntry(circleAlpha) }
            scale.snapTo(0.5f)
            // With the Overshoot easing, scale runs from 0.5 past 1 before settling. At t = 0.8
            // the easing gives 1.056, so scale is about 1.028.
            scale.animateTo(1f, tween(200, easing = Overshoot))
        } else {
            // Snapping alpha hides the pill and the hint at once, while the circle still plays its
            // collapse.
            circleAlpha.snapTo(0f)
            scale.animateTo(0f, tween(300, easing = AnticipateOvershoot))
        }
    }

    // Tick the timer while recording and stop automatically at MAX_MS.
    LaunchedEffect(recording) {
        // recording is the value captured when this effect started, so it never changes inside the
        // loop. The loop ends only when the effect is cancelled because recording changed. elapsed
        // is not reset, but the bar that shows it is hidden once recording is false.
        while (recording) {
            elapsed = rec.elapsed()
            // Checked every 100ms, so a recording may run up to about 100ms past MAX_MS before
            // stop.
            if (elapsed >= MAX_MS) {
                Logx.i("voice record auto stop")
                rec.stop()
            }
            delay(100)
        }
    }

    val mic: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .size(48.dp)
                .onGloballyPositioned { coords ->
                    val pos = coords.positionInRoot()
                    // Stored in root coordinates. It is only meaningful after subtracting rowPos.
                    micCenter = pos + Offset(coords.size.width / 2f, coords.size.height / 2f)
                }
                .pointerInput(rec) {
                    // Press starts recording, dragging past the thresholds cancels or locks,
                    // release stops unless locked.
                    with(MicGestureHandler(rec, cancelPx, lockPx, enabledState, context, permission)) { invoke() }
                },
            contentAlignment = Alignment.Center,
        ) {
            Image(
                painter = painterResource(R.drawable.ic_mic_white_24dp),
                contentDescription = null,
                modifier = Modifier.size(24.dp).alpha(if (enabled) 1f else 0.4f),
                colorFilter = ColorFilter.tint(if (c.dark) Color.White else Color(0xFF757575)),
            )
        }
    }

    Box(
        Modifier
            .fillMaxWidth()
            .onGloballyPositioned { rowPos = it.positionInRoot() },
        contentAlignment = Alignment.TopStart,
    ) {
        inputRow(mic)

        // Mic center relative to this layer.
        val toRow = micCenter - rowPos
        if (recording) {
            // matchParentSize sizes the bar to the row drawn by inputRow without changing this
            // layer's size.
            RecordingBar(rec, elapsed, circleAlpha.value, cancelPx, Modifier.matchParentSize())
        }

        // Lock pill above the mic while holding, sliding in with the entry animation.
        if (rec.phase == Phase.Holding) {
            LockPill(
                modifier = Modifier
                    .offset {
                        // Subtracting 20dp centres the 40dp-wide pill on the mic. At full alpha
                        // its top sits 181dp above the mic centre, and its bottom sits 117dp
                        // above. At alpha 0 it sits 40dp lower, so it rises as alpha grows.
                        IntOffset(
                            (toRow.x - 20.dp.toPx()).roundToInt(),
                            (toRow.y - 181.dp.toPx() + 40.dp.toPx() * (1f - circleAlpha.value)).roundToInt(),
                        )
                    }
                    .graphicsLayer { alpha = circleAlpha.value },
            )
        }

        // Record circle centered on the mic, following the finger by the drag offset; when locked,
        // tapping it stops the recording.
        if (scale.value > 0f) {
            RecordCircle(
                locked = rec.phase == Phase.Locked,
                onStop = rec::stop,
                modifier = Modifier
                    .offset {
                        // 37dp is half the 74dp circle, so the circle's centre sits on the mic
                        // centre plus the drag.
                        IntOffset(
                            (toRow.x - 37.dp.toPx() + rec.drag.x).roundToInt(),
                            (toRow.y - 37.dp.toPx() + rec.drag.y).roundToInt(),
                        )
                    }
                    .graphicsLayer {
                        // Clamped because AnticipateOvershoot drives scale below 0 near the end of
                        // the collapse.
                        scaleX = scale.value.coerceAtLeast(0f)
                        scaleY = scale.value.coerceAtLeast(0f)
                    },
            )
        }
    }

    // Preview the recorded clip before sending.
    rec.review?.let { r ->
        VoiceEffectDialog(r.file, r.ms, { file, ms -> onVoice(file.path, ms) }, { rec.review = null })
    }
}

/** Requests the mic permission when it isn't granted yet. */
internal fun permitted(context: Context, launcher: ManagedActivityResultLauncher<String, Boolean>): Boolean =
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    ) {
        true
    } else {
        Logx.i("voice permission request")
        launcher.launch(Manifest.permission.RECORD_AUDIO)
        false
    }

// Formats milliseconds as mm:ss.t.
private fun formatTimer(ms: Long): String =
    "%02d:%02d.%d".format(Locale.US, ms / 60000, (ms / 1000) % 60, (ms / 100) % 10)

/** Timer bar covering the input row: blinking dot, elapsed time and either cancel or the slide hint. */
@Composable
private fun RecordingBar(rec: VoiceRecorder, elapsed: Long, entry: Float, cancelPx: Float, modifier: Modifier) {
    val c = LocalRalteNoColors.current
    val blink by rememberInfiniteTransition(label = "recDot").animateFloat(
        1f,
        0f,
        infiniteRepeatable(tween(500), RepeatMode.Reverse),
        label = "recDotAlpha",
    )
    Row(
        modifier
            .background(c.inputBar)
            // Intercepts touches so they don't reach the input row underneath.
            .pointerInput(Unit) { with(RecordingBarTapHandler) { invoke() } }
            .padding(start = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(10.dp)
                .alpha(blink)
                .background(FailedRed, CircleShape),
        )
        Spacer(Modifier.width(6.dp))
        // The timer shows minutes without wrapping, for example 65_432 ms reads "01:05.4".
        Text(formatTimer(elapsed), color = c.text, fontSize = 16.sp)

        if (rec.phase == Phase.Locked) {
            // Cancel button centered in the remaining space while locked.
            Box(
                Modifier.weight(1f).padding(end = 64.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = stringResource(R.string.cancel).uppercase(),
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .clickable { rec.cancel() }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    color = FailedRed,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        } else {
            // Slide-to-cancel hint slides in with the entry animation and follows the horizontal drag,
            // fading out as the drag approaches the cancel threshold.
            Row(
                Modifier
                    .padding(start = 8.dp)
                    .graphicsLayer {
                        // At entry 0 the hint sits 40dp to the right. It follows the finger
                        // horizontally.
                        translationX = rec.drag.x + (1f - entry) * 40.dp.toPx()
                        // The hint fades linearly toward the cancel threshold. A 60dp leftward
                        // drag against a 120dp threshold gives half opacity, further scaled by
                        // entry.
                        alpha = (1f - abs(rec.drag.x) / cancelPx).coerceIn(0f, 1f) * entry
                    },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                    null,
                    modifier = Modifier.size(22.dp),
                    tint = HintGrey,
                )
                Text(
                    stringResource(R.string.chat_record_slide_to_cancel),
                    color = HintGrey,
                    fontSize = 16.sp,
                    maxLines = 1,
                )
            }
        }
    }
}

/** Lock hint pill: 40×64dp surface with a 4dp shadow, a lock icon and an up arrow. */
@Composable
private fun LockPill(modifier: Modifier) {
    val c = LocalRalteNoColors.current
    val shape = RoundedCornerShape(20.dp)
    val tint = if (c.dark) Color.White else Color.Black
    Column(
        modifier = modifier
            .size(width = 40.dp, height = 64.dp)
            .shadow(4.dp, shape)
            .background(if (c.dark) c.menu else Color.White, shape),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(10.dp))
        Image(
            painterResource(R.drawable.ic_lock_white_24dp),
            null,
            Modifier.size(24.dp),
            colorFilter = ColorFilter.tint(tint),
        )
        Spacer(Modifier.height(2.dp))
        Icon(Icons.Filled.KeyboardArrowUp, null, Modifier.size(24.dp), tint = tint)
    }
}

/** 74dp record circle; shows the mic icon while held and a white stop square when locked. */
@Composable
private fun RecordCircle(locked: Boolean, onStop: () -> Unit, modifier: Modifier) {
    Box(
        modifier = modifier
            .size(74.dp)
            .clip(CircleShape)
            .background(AudioOrange)
            .then(if (locked) Modifier.clickable(onClick = onStop) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        if (locked) {
            Box(Modifier.size(20.dp).background(Color.White, RoundedCornerShape(3.dp)))
        } else {
            Image(painterResource(R.drawable.ic_mic_white_48dp), null, Modifier.size(36.dp))
        }
    }
}
