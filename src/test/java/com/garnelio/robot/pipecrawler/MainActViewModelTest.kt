package com.garnelio.robot.pipecrawler

import android.app.Application
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.runtime.snapshots.Snapshot
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.test.core.app.ApplicationProvider
import com.alratia.cctvsdk.CctvUtil
import com.alratia.cctvsdk.FrontCameraUtil
import com.garnelio.robot.cctv.data.local.GamepadManager
import com.garnelio.robot.cctv.data.model.AppConfig
import com.garnelio.robot.cctv.data.model.GenericEvent
import com.garnelio.robot.cctv.ui.screens.main.LitePacket
import com.garnelio.robot.cctv.ui.screens.main.MainState
import com.garnelio.robot.pipecrawler.data.local.CctvEventManager
import com.garnelio.robot.pipecrawler.utils.RtspUrlTool
import com.garnelio.robot.cctv.data.local.ConfigManager
import com.garnelio.robot.pipecrawler.data.model.CctvViewState
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.dsl.module
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The crawler jobs through MainActViewModel and GamepadManager as Koin joins them, against the
 * simulated devices of the SDK stand-in. The pad sits on a device network given by the
 * deviceSubnet setting.
 */
@RunWith(RobolectricTestRunner::class)
class MainActViewModelTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Owning the store lets release() clear it, which is what clears the view model between tests.
     */
    private val store = ViewModelStore()
    private lateinit var model: MainActViewModel
    private val sim = CctvUtil.getInstance()
    /**
     * Both getters read through model, so they can only be used after connect() has assigned it.
     */
    private val pad: GamepadManager get() = model.gamepadManager
    private val cctv: CctvViewState get() = model.cctvManager.viewState

    @Before
    fun connect() {
        // Koin as dataModule and garnelioModule register these parts.
        startKoin {
            androidContext(app)
            modules(module {
                single { ConfigManager(androidContext()) }
                single { CctvEventManager() }
                // single keeps one instance per startKoin; stopKoin in release() drops them, so
                // each test gets fresh managers.
                single { GamepadManager(androidContext(), get(), get()) }
                single { RtspUrlTool(get()) }
            })
        }
        // The pad is put on the Ethernet network before the view model is created and initialized.
        onPadEthernet(app)
        model = ViewModelProvider(store, viewModelFactory { initializer { MainActViewModel() } })[MainActViewModel::class.java]
        // Written before initialize() runs, so the first connection already uses the subnet
        // prefix, the loopback camera address and speed 10.
        config { copy(deviceSubnet = "10.0.2.", cameraIp = "127.0.0.1", speed = 10) }
        model.initialize()
        pad.processJoystickEvent()
        waitUntil { cctv.connected() && cctv.padIp == "10.0.2.15" }
    }

    @After
    fun release() {
        // The store is cleared first, so the view model is gone before the front camera is
        // released and Koin is stopped.
        store.clear()
        FrontCameraUtil.getInstance().release()
        stopKoin()
    }

    /**
     * change is applied as an extension; the wait compares currConfig.change() with currConfig,
     * which are equal once every field the change sets holds its new value, e.g. retractStop =
     * 1000f, whatever other fields hold.
     */
    private fun config(change: AppConfig.() -> AppConfig) {
        // Other writers (camera discovery) may set other fields meanwhile: wait for these alone.
        runBlocking { model.configManager.updateConfig { change() } }
        waitUntil { model.configManager.currConfig.let { it.change() == it } }
    }

    /**
     * The condition is checked before the deadline, so one already true returns at once; one still
     * false after ms (default 8000) throws IllegalStateException "timed out".
     */
    private fun waitUntil(ms: Long = 8000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            pause(20)
        }
    }

    /**
     * Each round idles the main looper by 20 ms of its clock and sleeps 20 ms of real time; the
     * last round can run past ms by up to one step.
     */
    private fun pause(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            Snapshot.sendApplyNotifications()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /** Waits past a few reports and tells whether the value then stays put. */
    private fun <T> steady(read: () -> T): Boolean {
        pause(400)
        val before = read()
        pause(500)
        return read() == before
    }

    /** Takes control and lets the config push on gaining it settle. */
    private fun takeControl() {
        pad.obtainControlPermissions()
        waitUntil { cctv.allControl() }
        pause(500)
    }

    /**
     * The right stick stays at y until a later event moves it; centre() sends the default
     * GenericEvent to end the drive.
     */
    private fun drive(y: Float, until: () -> Boolean) {
        pad.sendRightJoystickEvents(GenericEvent(0f, y))
        waitUntil(cond = until)
    }

    private fun centre() = pad.sendRightJoystickEvents(GenericEvent())

    @Test
    fun connectShowsTheLinksConnected() {
        assertTrue(cctv.crawlerConnected)
        assertTrue(cctv.cableConnected)
        assertEquals("10.0.2.15", cctv.padIp)
    }

    @Test
    fun rightJoystickDrivesAndItsCentreStops() {
        takeControl()
        model.cctvManager.calculateSpeed()
        drive(1f) { cctv.absDis > 500f }
        model.cctvManager.calculateSpeed()
        assertTrue(cctv.cableSpeed > 0f)
        centre()
        // After centring, cableDistance must not change across the steady window.
        assertTrue(steady { cctv.cableDistance })
    }

    @Test
    fun leftJoystickAndHeadKeysMoveTheHeadAndHomeResets() {
        takeControl()
        // Starting from roll 0 makes the 20 degree threshold below measure movement caused by the
        // stick.
        waitUntil { cctv.ptzRollAngle == 0f }
        pad.sendLeftJoystickEvents(GenericEvent(1f, 0f))
        waitUntil { cctv.ptzRollAngle >= 20f }
        pad.sendLeftJoystickEvents(GenericEvent())
        assertTrue(steady { cctv.ptzRollAngle })
        pad.sendKeyEvents(KeyEvent.KEYCODE_F3)
        // F3 is expected to move the roll to exactly 270; BUTTON_1 below brings roll and pitch
        // back to 0.
        waitUntil { cctv.ptzRollAngle == 270f }
        pad.sendLeftJoystickEvents(GenericEvent(0f, 1f))
        waitUntil { cctv.ptzPitchAngle >= 20f }
        pad.sendLeftJoystickEvents(GenericEvent())
        assertTrue(steady { cctv.ptzPitchAngle })
        pad.sendKeyEvents(KeyEvent.KEYCODE_BUTTON_1)
        waitUntil { cctv.ptzRollAngle == 0f && cctv.ptzPitchAngle == 0f }
    }

    @Test
    fun lightsLaserCraneAndCruise() {
        takeControl()
        pad.toggleLaserSwitch()
        waitUntil { cctv.laserState == 1 }
        pad.sendHatJoystickEvents(GenericEvent(1f, 0f))
        // The hat press must show both in the view state and in the saved config's frontLight.
        waitUntil { cctv.lightFront == 1 && model.configManager.currConfig.frontLight == 1 }
        pad.sendKeyEvent(LitePacket.SYS_D_CAM_VERT_INC, KeyEvent.ACTION_DOWN)
        waitUntil { cctv.craneHeight >= 10 }
        pad.sendKeyEvent(LitePacket.SYS_D_CAM_VERT_IDL, KeyEvent.ACTION_DOWN)
        assertTrue(steady { cctv.craneHeight })

        var state = MainState()
        // The pad reads and writes this local MainState, so the cruise toggle can be checked
        // through state.cruised.
        pad.setStateProvider { state }
        pad.setUpdateState { state = it }
        pad.sendKeyEvents(KeyEvent.KEYCODE_BUTTON_R2)
        assertTrue(state.cruised)
        drive(1f) { cctv.absDis > 300f }
        centre()
        val released = cctv.absDis
        // With the stick centred the distance still grows by another 300 past the release point;
        // the second R2 must end that movement.
        waitUntil { cctv.absDis > released + 300f }
        pad.sendKeyEvents(KeyEvent.KEYCODE_BUTTON_R2)
        assertFalse(state.cruised)
        assertTrue(steady { cctv.absDis })
    }

    @Test
    fun cableReelSettingsAndReelUpHoldReachTheDrum() {
        takeControl()
        // Each setter's 0 return is asserted, then the drum fields are read under the simulator's
        // lock.
        assertEquals(0, pad.setCableAuto(true))
        assertEquals(0, pad.setCableWire(0, 3000))
        assertEquals(0, pad.setCableTorque(90))
        synchronized(sim) {
            assertEquals(1, sim.drum.autoWireTakeSwitch)
            assertEquals(3000, sim.drum.cableSpeed)
            assertEquals(90, sim.drum.cableTorque)
        }
        drive(1f) { cctv.absDis > 1500f }
        centre()
        assertTrue(steady { cctv.absDis })
        val out = cctv.absDis
        // Mode 1 must bring the distance 500 below where the crawler stopped; mode 0 must then
        // hold it.
        pad.setCableWire(1, 3000)
        waitUntil { cctv.absDis < out - 500f }
        pad.setCableWire(0, 3000)
        assertTrue(steady { cctv.absDis })
    }

    @Test
    fun rollPastItsAlarmStopsTheCrawlerOnce() {
        takeControl()
        drive(1f) { cctv.absDis > 300f }
        // Tilting the simulated crawler to 40 degrees while it drives must stop it.
        synchronized(sim) { sim.device.crawlerRollAngle = 40f }
        assertTrue(steady { cctv.absDis })
        // Still tilted: driving again is not stopped a second time.
        centre()
        val stopped = cctv.absDis
        drive(1f) { cctv.absDis > stopped + 300f }
    }

    @Test
    fun retractStopDistanceStopsTheCrawlerOnce() {
        takeControl()
        drive(1f) { cctv.absDis > 1500f }
        centre()
        // The limit is set at 1000 after driving past 1500; reversing must stop near it, so the
        // distance stays above 500.
        config { copy(retractStopEnabled = true, retractStop = 1000f) }
        drive(-1f) { cctv.absDis < 1000f }
        assertTrue(steady { cctv.absDis })
        assertTrue(cctv.absDis > 500f)
    }

    @Test
    fun emergencyStopCutsPowerAndReleaseRestoresIt() {
        takeControl()
        var state = MainState()
        pad.setStateProvider { state }
        pad.setUpdateState { state = it }
        var result: Boolean? = null
        pad.emergencyStop(true) { result = it }
        waitUntil { result == true && state.isClosePower }
        // The condition is true at once, so this only sends the stick; the steady check shows no
        // movement while power is cut.
        drive(1f) { true }
        assertTrue(steady { cctv.absDis })
        centre()
        // Cleared so the next wait sees the release's own callback.
        result = null
        pad.emergencyStop(false) { result = it }
        waitUntil { result == true && !state.isClosePower }
        drive(1f) { cctv.absDis > 300f }
        // The drum's own e-stop button stops the crawler too: once it is let go, it stays stopped.
        synchronized(sim) { sim.drum.emergencyState = 1 }
        waitUntil { cctv.emergencyState == 1 }
        synchronized(sim) { sim.drum.emergencyState = 0 }
        waitUntil { cctv.emergencyState == 0 }
        assertTrue(steady { cctv.absDis })
    }

    @Test
    fun requestControlAndAutoGrabWhenTheDrumForcesControl() {
        assertFalse(cctv.oneControl())
        pad.obtainControlPermissions()
        waitUntil { cctv.allControl() }
        // After these two simulator calls the test waits until the pad holds control of neither
        // device.
        sim.setCloudPoty(false)
        sim.setDraw(false, false)
        waitUntil { !cctv.oneControl() }

        // Control forced on the drum: the pad grabs the crawler too, then pushes its config.
        synchronized(sim) {
            sim.drum.controlIpStuffix = 15
            assertEquals(0, pad.setCableTorque(50))
        }
        // Advances the main looper clock 10 s so delayed main-thread work runs without waiting
        // that long in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        waitUntil { cctv.allControl() }
        waitUntil { synchronized(sim) { sim.drum.cableTorque } == 0 }
    }
}
