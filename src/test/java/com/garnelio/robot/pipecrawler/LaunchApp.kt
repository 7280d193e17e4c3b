package com.garnelio.robot.pipecrawler

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.os.Process
import android.os.storage.StorageManager
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.TouchInjectionScope
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.toSize
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.click
import androidx.test.core.app.ActivityScenario
import android.content.Intent
import com.alratia.cctvsdk.LoopbackCamera
import com.garnelio.robot.cctv.data.local.setAndWait
import com.garnelio.robot.cctv.ui.screens.main.MainScreenHost
import com.garnelio.robot.cctv.ui.screens.main.MainViewModel
import androidx.lifecycle.ViewModelProvider
import com.garnelio.robot.pipecrawler.utils.ShadowHostOs
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.StorageVolumeBuilder
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import sewerai.SewerAiStandInServer
import java.io.File

/**
 * Start command (README "Start"), not a test of a job: its name matches no surefire include, so only
 * `mvn -B -o test -Dtest=LaunchApp` runs it. It does the host's part of a start (the front camera and
 * SewerAI stand-ins on loopback, the pad on the crawler's Ethernet network unless -Dlaunch.offline=true,
 * the settings pointed at this machine), launches the manifest's launcher activity on the pad's
 * landscape screen, runs it in real time, plays the -Dlaunch.steps, saves the screen to -Dlaunch.out
 * and prints the texts on it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w2560dp-h1600dp-land-mdpi", shadows = [ShadowHostOs::class, ShadowPadWifi::class])
class LaunchApp {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val settleMs = System.getProperty("launch.ms", "2000").toLong()
    private val camera = LoopbackCamera()
    private val host = MainScreenHost(rule, camera)
    private var toasts = 0

    @Test
    fun launch() {
        val sewerAi = SewerAiStandInServer(setOf(System.getProperty("launch.sewerai.key", "launch-key"))).start()
        // What a user who made them on the service has for that key: one account with two projects.
        sewerAi.addAccount("acc1", "Springfield Sewers", "2026-01-05", mapOf("NorthSt" to "North St", "MainSt" to "Main St"))
        System.setProperty("sewerai.base.url", sewerAi.baseUrl)
        System.setProperty("crawler.rear.rtsp", "rtsp://${camera.ip}:554/back")
        val context = host.app
        startHost(context)
        padRadios(context)
        // The pad's USB drive: a folder of this machine, mounted as a removable volume (kept between runs).
        val usb = File(System.getProperty("launch.usb", "target/launch-usb")).absoluteFile.apply { mkdirs() }
        shadowOf(context.getSystemService(StorageManager::class.java)).addStorageVolume(StorageVolumeBuilder(
            "usb1", usb, "USB drive", Process.myUserHandle(), "mounted").setIsPrimary(false).setIsRemovable(true).build())
        if (!System.getProperty("launch.offline").toBoolean()) onPadEthernet(context)
        host.config.setAndWait {
            it.copy(deviceSubnet = "10.0.2.", cameraIp = camera.ip, cameraPassword = camera.password)
        }
        val intent = System.getProperty("launch.activity")?.let { Intent().setClassName(context, it) }
            ?: context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        ActivityScenario.launch<android.app.Activity>(intent).use { scenario ->
            run(settleMs)
            // A step that cannot be played ends the steps; the screen is still saved and told.
            System.getProperty("launch.steps")?.split(';')?.filter { it.isNotBlank() }?.all { step ->
                println("launch: $step")
                val arg = step.substringAfter(':')
                val numbers by lazy { arg.split(',').map { it.trim().toFloat() } }
                val played = runCatching { when (step.substringBefore(':')) {
                    "tap" -> if (Regex("[\\d.]+,[\\d.]+").matches(arg)) {
                        touch(numbers) { click(it[0]) }
                    } else rule.onAllNodesWithText(arg)[0].performClick()
                    "type" -> (rule.onAllNodes(hasSetTextAction() and isFocused()).takeIf { it.fetchSemanticsNodes().isNotEmpty() }
                        ?: rule.onAllNodes(hasSetTextAction()))[0].performTextInput(arg)
                    "key" -> for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
                        val now = SystemClock.uptimeMillis()
                        focused().dispatchKeyEvent(KeyEvent(now, now, action, arg.toInt(), 0, 0, 0, 0, 0, InputDevice.SOURCE_GAMEPAD))
                    }
                    "stick" -> focused().dispatchGenericMotionEvent(stick(numbers))
                    "drag" -> touch(numbers) { swipe(it[0], it[1], 500) }
                    "hold" -> numbers.take(2).let { xy -> touch(xy) { down(it[0]) }; run(numbers[2].toLong()); touch(xy) { up() } }
                    "wait" -> run(arg.toLong())
                    else -> error("unknown step $step")
                } }.onFailure { println("launch: step failed: ${it.message?.lines()?.take(2)}") }.isSuccess
                run(settleMs)
                if (ShadowToast.shownToastCount() > toasts) println("launch: toast \"${ShadowToast.getLatestToast().view?.let { viewTexts(it, false).joinToString() } ?: ShadowToast.getTextOfLatestToast()}\"")
                toasts = ShadowToast.shownToastCount()
                played
            }
            scenario.onActivity { activity ->
                val out = File(System.getProperty("launch.out", "target/launch.png"))
                out.parentFile?.mkdirs()
                out.outputStream().use { screenshot(activity.window.decorView).compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("launch: ${activity.javaClass.name} finishing=${activity.isFinishing}, screen saved to ${out.absolutePath}")
                // Robolectric draws no GL, so the screen shows the video area black: its state is told here.
                if (activity is MainActivity) println("launch: crawler connected=${host.cctv.crawlerConnected}, " +
                    "drum connected=${host.cctv.cableConnected}, front video playing=" +
                    "${ViewModelProvider(activity)[MainViewModel::class.java].viewState.playing} at ${host.config.currConfig.frontSize}, " +
                    "video views ${host.videoViews(activity.window.decorView).size}, rear camera ${host.config.currConfig.backRtsp}, " +
                    "rear video playing=${host.playing(host.config.currConfig.backRtsp)} " +
                    "at ${host.config.currConfig.backSize}")
                println(synchronized(camera) { "launch: front camera PTZ/zoom commands ${camera.hhPtzCommands}, " +
                    "exposure ${camera.hhGroups["ExposureInfo"]}, white balance ${camera.hhGroups["BasicInfo"]}" })
            }
            // What the app wrote to the pad's shared storage (photos, recordings) and what its USB drive holds.
            (Environment.getExternalStorageDirectory().walk() + usb.walk()).filter { it.isFile }
                .forEach { println("launch: file ${it.path} (${it.length()} bytes)") }
            println("launch: texts on screen:")
            texts().forEach { println("  $it") }
            println("launch: SewerAI stand-in received ${sewerAi.inspections.size} inspection(s)")
            sewerAi.inspections.forEach { (sid, it) -> println("launch:   ${it["project_name"].asString} $sid: " +
                sewerAi.uploads[sid].orEmpty().entries.joinToString { (file, bytes) -> "$file ${bytes.size} bytes" }) }
        }
        camera.close()
        sewerAi.stop()
    }

    /**
     * Runs the app in real time for [ms]: the looper, the Compose clock and the devices go on, and the
     * windows are drawn about four times a second, as a compositor draws them (views size themselves there).
     */
    private fun run(ms: Long) {
        val end = System.currentTimeMillis() + ms
        var drawn = 0L
        while (System.currentTimeMillis() < end) {
            val next = minOf(end, System.currentTimeMillis() + 10_000)
            host.until {
                if (System.currentTimeMillis() - drawn > 250) {
                    rootViews().firstOrNull()?.let { screenshot(it).recycle() }
                    drawn = System.currentTimeMillis()
                }
                System.currentTimeMillis() >= next
            }
        }
    }

    /** Touches the top window under the first point of [xy] (screen x, y pairs), at the points in its own coordinates. */
    private fun touch(xy: List<Float>, gesture: TouchInjectionScope.(List<Offset>) -> Unit) {
        val points = xy.chunked(2).map { Offset(it[0], it[1]) }
        val roots = rule.onAllNodes(isRoot())
        val nodes = roots.fetchSemanticsNodes()
        val windows = rootViews()
        val top = nodes.indices.filter { Rect(nodes[it].positionOnScreen, nodes[it].size.toSize()).contains(points[0]) }
            .maxBy { windows.indexOf((nodes[it].root as View).rootView) }
        roots[top].performTouchInput { gesture(points.map { it - nodes[top].positionOnScreen }) }
    }

    /** A gamepad's sticks at x, y (left) and z, rz (right) and its d-pad at hat x, y, each -1..1, as its driver reports them. */
    private fun stick(axes: List<Float>): MotionEvent {
        val coords = MotionEvent.PointerCoords().apply {
            listOf(MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ, MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y)
                .forEachIndexed { i, axis -> setAxisValue(axis, axes.getOrElse(i) { 0f }) }
        }
        val props = MotionEvent.PointerProperties().apply { toolType = MotionEvent.TOOL_TYPE_UNKNOWN }
        val now = SystemClock.uptimeMillis()
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, arrayOf(props), arrayOf(coords),
            0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0)
    }

    /** The top window that takes keys, as the window manager hands a gamepad's input to it. */
    private fun focused(): View {
        val params = windows<WindowManager.LayoutParams>("mParams")
        val views = rootViews()
        return views[views.indices.last { params[it].flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE == 0 }]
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

    private fun rootViews(): List<View> = windows("mViews")

    /** One of the window manager's per-window lists (root views, layout params), bottom window first. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> windows(field: String): List<T> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        return (global.getDeclaredField(field).apply { isAccessible = true }.get(instance) as List<T>).toList()
    }

    private fun texts(): List<String> {
        val compose = runCatching {
            rule.onAllNodes(isRoot()).fetchSemanticsNodes(atLeastOneRootRequired = false).flatMap { collect(it) }
        }.onFailure { println("launch: no Compose texts read ($it)") }.getOrDefault(emptyList())
        val views = rootViews().flatMap { viewTexts(it) }
        return (compose + views).filter { it.isNotBlank() }
    }

    private fun collect(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)) +
            node.children.flatMap { collect(it) }

    private fun viewTexts(view: View, shownOnly: Boolean = true): List<String> = when {
        shownOnly && !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { viewTexts(view.getChildAt(it), shownOnly) }
        else -> emptyList()
    }
}
