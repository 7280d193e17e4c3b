package com.garnelio.robot.cctv.ui.screens.main

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.alratia.cctvsdk.FrontCameraUtil
import com.alratia.cctvsdk.LoopbackCamera
import com.garnelio.robot.cctv.data.local.ConfigManager
import com.garnelio.robot.cctv.data.local.setAndWait
import com.garnelio.robot.cctv.data.model.AppConfig
import com.garnelio.robot.pipecrawler.MainActivity
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.data.local.CctvEventManager
import com.garnelio.robot.pipecrawler.data.model.CctvViewState
import com.garnelio.robot.pipecrawler.player.RtspGlSurfaceView
import com.garnelio.robot.pipecrawler.onPadEthernet
import com.garnelio.robot.pipecrawler.startHost
import java.time.Duration
import org.junit.Assert.assertTrue
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf

/**
 * The main screen as the pad shows it: MainActivity on a pad at 10.0.2.15 in the device subnet,
 * the front camera the [camera] stand-in on loopback, the buttons' help labels on (isDescription)
 * so they are found by their text.
 */
class MainScreenHost(private val rule: ComposeTestRule, val camera: LoopbackCamera) {
    val app: Application = ApplicationProvider.getApplicationContext()
    lateinit var scenario: ActivityScenario<MainActivity>
    val config: ConfigManager get() = GlobalContext.get().get()
    val cctv: CctvViewState get() = GlobalContext.get().get<CctvEventManager>().viewState
    private val surfaced = mutableSetOf<View>()

    fun open(change: AppConfig.() -> AppConfig = { this }): MainScreenHost {
        startHost(app)
        onPadEthernet(app)
        config.setAndWait {
            it.copy(deviceSubnet = "10.0.2.", cameraIp = camera.ip, cameraPassword = camera.password, cameraType = 3,
                frontRtsp = "rtsp://${camera.ip}:554/main?a=1&b=2", isDescription = true, frontSize = 1920 to 1080).change()
        }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        until { cctv.connected() }
        // The main screen saves the stream's size with the rest of the config it last read, at each
        // stream start: the address is the one discovery finds, so the stream starts once, and that
        // write is in before a test changes the config.
        until { config.currConfig.frontSize == 1280 to 720 }
        return this
    }

    /** Ends the screen, the camera's link and the [camera] stand-in. */
    fun close() {
        scenario.close()
        FrontCameraUtil.getInstance().release()
        camera.close()
    }

    /** Lets the looper, the devices and the stream run until [condition] holds (at most 20 s). */
    fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < end) {
            Snapshot.sendApplyNotifications()
            // the windows' compositions take their frames from the rule's clock
            rule.mainClock.advanceTimeBy(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            giveSurfaces()
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    fun click(text: Int) {
        rule.onNodeWithText(app.getString(text)).performClick()
        until { true }
    }

    fun takeControl() {
        click(R.string.request_control)
        until { cctv.allControl() }
        // the config pushed on gaining control (head home among it) settles
        runFor(800)
    }

    /** Lets the looper, the devices and the stream run for [ms]. */
    fun runFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        until { System.currentTimeMillis() > end }
    }

    /** Each video view in every window gets its surface, as the window's compositor would give it. */
    fun giveSurfaces() {
        val global = WindowManagerGlobal.getInstance()
        for (name in global.viewRootNames) videoViews(global.getRootView(name)).forEach {
            if (it.isAttachedToWindow && surfaced.add(it)) it.onSurfaceTextureAvailable(SurfaceTexture(0), 640, 360)
        }
    }

    /** Whether a player runs the stream at [url] (the EasyPlayer stand-in names its thread by it). */
    fun playing(url: String) = Thread.getAllStackTraces().keys.any { it.isAlive && it.name == "EasyPlayer $url" }

    fun videoViews(view: View?): List<RtspGlSurfaceView> = when (view) {
        is RtspGlSurfaceView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { videoViews(view.getChildAt(it)) }
        else -> emptyList()
    }
}

/** The topmost window (a popup or dialog over the screen) drawn into a bitmap of its size. */
fun topWindowBitmap(): Bitmap {
    val global = WindowManagerGlobal.getInstance()
    val view = global.getRootView(global.viewRootNames.last())
    return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
}
