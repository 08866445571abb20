/*
 * Shows the Navigator's top screen through AnimatedContent, animating only pushes and pops of chat
 * screens and switching instantly between all other screens. A saveable state holder keeps each
 * screen's state under its toString key, so screens whose strings are equal share state. The
 * navigator's onRemoved callback clears a removed screen's entry, so a screen later pushed with
 * the same key starts fresh. Back presses pop the stack while more than one screen remains.
 */
package org.ralteno.v2.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.saveable.rememberSaveableStateHolder

/** The current [Navigator]; reading it without a provider throws. */
val LocalNav = staticCompositionLocalOf<Navigator> { error("no navigator") }

/**
 * Shared duration in milliseconds for the slide and for the scale-and-fade of the screen
 * underneath.
 */
private const val CHAT_ANIM_MS = 150

@Composable
fun NavHost(nav: Navigator, content: @Composable (Screen) -> Unit) {
    val holder = rememberSaveableStateHolder()
    // This is reassigned on every recomposition, so the callback always refers to the holder
    // remembered here.
    nav.onRemoved = { holder.removeState(it.toString()) }
    // With a single screen the handler is disabled and the back press goes to the system.
    BackHandler(enabled = nav.stack.size > 1, onBack = { nav.pop() })
    // The direction comes from nav.popping as read when the transition is built. When a chat is
    // popped, targetContentZIndex -1 draws the returning screen beneath the sliding chat. A null
    // sizeTransform leaves the content size unanimated.
    AnimatedContent(
        targetState = nav.top,
        transitionSpec = {
            val spec = tween<Float>(CHAT_ANIM_MS, easing = LinearOutSlowInEasing)
            when {
                // Pushing a chat slides it in over the shrinking, dimming screen below.
                !nav.popping && targetState is Screen.Chat ->
                    slideInHorizontally(tween(CHAT_ANIM_MS, easing = LinearOutSlowInEasing)) { it } togetherWith
                        (scaleOut(spec, targetScale = 0.85f) + fadeOut(spec, 0.6f))
                // Popping a chat slides it out above the returning screen.
                nav.popping && initialState is Screen.Chat ->
                    ContentTransform(
                        scaleIn(spec, initialScale = 0.85f) + fadeIn(spec, 0.6f),
                        slideOutHorizontally(tween(CHAT_ANIM_MS, easing = LinearOutSlowInEasing)) { it },
                        targetContentZIndex = -1f,
                        sizeTransform = null,
                    )
                // Any other change switches instantly.
                else -> ContentTransform(EnterTransition.None, ExitTransition.None, sizeTransform = null)
            }
        },
        label = "nav",
    ) { screen ->
        holder.SaveableStateProvider(screen.toString()) { content(screen) }
    }
}
