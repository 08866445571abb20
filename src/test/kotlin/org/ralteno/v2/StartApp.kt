package org.ralteno.v2

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.ralteno.v2.ui.Screen
import org.ralteno.v2.ui.await
import org.ralteno.v2.ui.awaitCore
import org.ralteno.v2.ui.context
import org.ralteno.v2.ui.str
import org.robolectric.annotation.GraphicsMode

/** What tells the root's two first screens apart on screen. */
val firstScreens
    get() = mapOf(
        Screen.Welcome to hasText(str(R.string.onboarding_create_instant_account), ignoreCase = true),
        Screen.ChatList to hasContentDescription(str(R.string.menu_settings)),
    )

/**
 * The start command (README): the application class of the manifest (RalteNoApp, which starts the
 * core stand-in), then its launcher activity; draws the first screen to target/first-screen.png
 * and prints which screen it is. With no account that is Welcome.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun withNoAccountWelcomeShows() {
        awaitCore()
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val scenario = ActivityScenario.launch<Activity>(launcher)
        val shown = { s: Screen -> rule.onAllNodes(firstScreens.getValue(s)).fetchSemanticsNodes().isNotEmpty() }
        rule.await { firstScreens.keys.any(shown) }
        val screen = firstScreens.keys.single(shown)
        val png = File("target/first-screen.png")
        scenario.onActivity { a ->
            val view = a.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("${a.application.javaClass.simpleName} started ${a.javaClass.simpleName}; first screen: $screen ($png)")
        }
        assertEquals(Screen.Welcome, screen)
    }
}
