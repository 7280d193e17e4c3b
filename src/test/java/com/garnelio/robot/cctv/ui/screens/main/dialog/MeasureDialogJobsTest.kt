package com.garnelio.robot.cctv.ui.screens.main.dialog

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.test.core.app.ApplicationProvider
import com.garnelio.robot.cctv.data.local.ConfigManager
import com.garnelio.robot.cctv.data.local.GamepadManager
import com.garnelio.robot.cctv.ui.components.saveToFile
import com.garnelio.robot.cctv.ui.screens.main.MainState
import com.garnelio.robot.cctv.ui.screens.main.MainViewEvent
import com.alratia.pipemeasurelibrary.main.PipeMeasureUtil
import com.garnelio.robot.pipecrawler.data.local.CctvEventManager
import com.garnelio.robot.pipecrawler.utils.INNERPATH
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The measure dialogs' view models from the capture request to the saved result image and its number. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MeasureDialogJobsTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var configManager: ConfigManager
    private lateinit var gamepad: GamepadManager
    private val cctv = CctvEventManager()
    private val requests = mutableListOf<MainViewEvent>()

    @Before
    fun setUp() {
        configManager = ConfigManager(app)
        // the front camera's zoom commands go to this machine
        runBlocking { configManager.updateConfig { copy(cameraIp = "127.0.0.1:9") } }
        startKoin { modules(module { single { configManager } }) }
        gamepad = GamepadManager(app, configManager, cctv).apply {
            setStateProvider { MainState(playing = true) }
            setUpdateEvents { requests += it }
        }
    }

    @After
    fun tearDown() = stopKoin()

    private fun frame() = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.DKGRAY) }

    private fun savedSize(path: String) = BitmapFactory.decodeFile(path).let { it.width to it.height }

    @Test
    fun lossAreaRefusesAnEmptyDiameterAndMeasuresTheTypedOne() {
        val vm = LossAreaMeasureViewModel(gamepad, configManager)
        vm.startCapture(4)
        assertEquals(listOf(MainViewEvent.TakePhoto(1, 4)), requests)
        vm.state.setBitmap(frame())
        vm.updateRingOffsetProgress(5f)
        listOf(900f to 600f, 1170f to 600f, 1170f to 870f, 900f to 870f).forEach {
            vm.state.addLossPoint(androidx.compose.ui.geometry.Offset(it.first, it.second))
        }
        vm.updateDiameter("")
        assertFalse(vm.measure())
        assertFalse(vm.state.hasResult)
        vm.updateDiameter("1,000mm")
        assertTrue(vm.measure())
        assertEquals("0.25㎡", vm.state.resultText)
        val path = File(tmp.root, "loss.jpg").absolutePath
        assertTrue(vm.state.saveToFile(path, 1920, 1080))
        assertEquals(1920 to 1080, savedSize(path))
    }

    @Test
    fun diameterFromThreePtzShotsMergedWithItsLabelAndSaved() {
        val vm = DiameterMeasureViewModel(cctv, configManager, gamepad)
        val laserFrame = frame().also {
            val red = Paint().apply { color = Color.RED }
            Canvas(it).apply { drawCircle(910f, 540f, 8f, red); drawCircle(1010f, 540f, 8f, red) }
        }
        var shots = 0
        // the head answers each photo request with a frame, then turns to the next roll stop (0, 120, 240)
        gamepad.setUpdateEvents { event ->
            if (event !is MainViewEvent.TakePhoto) return@setUpdateEvents
            Thread {
                Thread.sleep(300)
                vm.setBitmap(laserFrame)
                synchronized(this) { shots++ }
                cctv.emitState(cctv.viewState.copy(ptzRollAngle = 120f * shots))
            }.start()
        }
        vm.initMeasure()
        Thread.sleep(1000)
        vm.startMeasure()
        val deadline = System.currentTimeMillis() + 60_000
        while (!vm.viewState.finished && System.currentTimeMillis() < deadline) Thread.sleep(200)
        assertTrue(vm.viewState.finished)
        val merged = vm.viewState.appendBmp!!
        // three frames side by side, each turned upright, with the laser spots circled
        assertEquals(3 * 1080 to 1920, merged.width to merged.height)
        val red = PipeMeasureUtil.iniPipeMeasure().measurePipeDiameterRedPoint
        assertEquals(6, red.size)
        assertEquals(1010.0, red[5].x, 1.0)
        vm.saveMeasure()
        val saved = File(INNERPATH, "Dsender/Project").walk().single { it.isFile }
        assertEquals(merged.width to merged.height, savedSize(saved.path))
    }
}
