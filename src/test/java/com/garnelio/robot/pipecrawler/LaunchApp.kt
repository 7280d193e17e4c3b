package com.garnelio.robot.pipecrawler

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import android.content.Intent
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Start command (README "Start"), not a test of a job: its name matches no surefire include, so only
 * `mvn -B -o test -Dtest=LaunchApp` runs it. It launches the manifest's launcher activity under
 * Robolectric, lets it settle, taps -Dlaunch.click="text|text", types -Dlaunch.type into the first
 * text field, saves the screen to -Dlaunch.out and prints the texts on it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val settleMs = System.getProperty("launch.ms", "2000").toLong()

    @Test
    fun launch() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        startHost(context)
        val intent = System.getProperty("launch.activity")?.let { Intent().setClassName(context, it) }
            ?: context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        ActivityScenario.launch<android.app.Activity>(intent).use { scenario ->
            settle()
            System.getProperty("launch.click")?.split('|')?.filter { it.isNotEmpty() }?.forEach { text ->
                println("launch: tap \"$text\"")
                rule.onAllNodesWithText(text)[0].performClick()
                settle()
            }
            System.getProperty("launch.type")?.let { text ->
                println("launch: type \"$text\"")
                rule.onAllNodes(hasSetTextAction())[0].performTextInput(text)
                settle()
            }
            scenario.onActivity { activity ->
                val out = File(System.getProperty("launch.out", "target/launch.png"))
                out.parentFile?.mkdirs()
                out.outputStream().use { screenshot(activity.window.decorView).compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("launch: ${activity.javaClass.name} finishing=${activity.isFinishing}, screen saved to ${out.absolutePath}")
            }
            println("launch: texts on screen:")
            texts().forEach { println("  $it") }
        }
    }

    private fun settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(settleMs))
        runCatching { rule.waitForIdle() }
    }

    /** The activity window with every other window (dialogs, popups) drawn over it at its place. */
    private fun screenshot(decor: View): Bitmap {
        val bmp = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        decor.draw(canvas)
        rootViews().filter { it !== decor && it.isShown }.forEach { view ->
            val at = IntArray(2).also { view.getLocationOnScreen(it) }
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            view.draw(canvas)
            canvas.restore()
        }
        return bmp
    }

    @Suppress("UNCHECKED_CAST")
    private fun rootViews(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        return (global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>).toList()
    }

    private fun texts(): List<String> {
        val compose = runCatching {
            rule.onAllNodes(isRoot()).fetchSemanticsNodes(atLeastOneRootRequired = false).flatMap { collect(it) }
        }.getOrDefault(emptyList())
        val views = rootViews().flatMap { viewTexts(it) }
        return (compose + views).filter { it.isNotBlank() }
    }

    private fun collect(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)) +
            node.children.flatMap { collect(it) }

    private fun viewTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { viewTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
