// Stand-in for the device SDK (its wire protocol is not in the tree): simulates the crawler, PTZ head, crane and cable drum in memory and reports them every 100 ms.
package com.alratia.cctvsdk

import android.content.Context
import android.net.ConnectivityManager
import java.net.Inet4Address
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.sign

/**
 * Commands return 0 when the device took them, -1 when its link is down and -2 when another pad
 * holds the device's control (taken with setCloudPoty/setDraw). The devices know this pad by the
 * last octet of its IPv4 address. [device] and [drum] are their state, which a host may also change
 * to stand for a hand on the hardware (e-stop button, tilt, control forced on the drum).
 */
class CctvUtil private constructor() {
    companion object {
        private val instance = CctvUtil()
        @JvmStatic
        fun getInstance() = instance
    }

    val device = DeviceData()
    val drum = DrumData()
    private var context: Context? = null
    private var callBack: CallBack? = null
    private var connCallBack: ConnCallBack? = null
    private var timer: ScheduledExecutorService? = null
    private var cableLinked = false
    private var crawlerLinked = false
    private var padOctet = -2
    private var powerOn = true
    private var moveAction = 0
    private var moveSpeed = 0
    private var ptzAction = 0
    private var ptzSpeed = 0
    private var ptzTarget: Pair<Float, Float>? = null
    /** The head's pose when 127 started its measuring sweep; null out of the sweep. */
    private var sweepFrom: Pair<Float, Float>? = null
    private var craneAction = 0
    private var craneTarget = -1
    private var wireAction = 0

    @Synchronized
    fun initSdk(context: Context, callBack: CallBack, connCallBack: ConnCallBack): Int {
        this.context = context
        this.callBack = callBack
        this.connCallBack = connCallBack
        device.updateData(0f, 0f, 0f, 100, 100, 25, 40, 0L, 0f, 0f, 0f, 100, 100, 25, 40, 1,
            0, 0f, 100, 100, 25, 40, 1, 0, CrawlerModelEnum.CRC130, "1.0.0", "1.0.0", "SIM-CRAWLER", 0, 0, 0, 100, 0)
        drum.updateData(0f, CableModelEnum.DRC200, 0, 0, "1.0.0", 0f, 0f, 1f, true, 0f, 0, 1, 0, 0, 0, 0, 0)
        powerOn = true
        moveAction = 0; ptzAction = 0; craneAction = 0; wireAction = 0
        ptzTarget = null; craneTarget = -1; sweepFrom = null
        if (timer == null) {
            timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "cctv-sim").apply { isDaemon = true } }
                .also { it.scheduleWithFixedDelay(::tick, 100, 100, TimeUnit.MILLISECONDS) }
        }
        return 0
    }

    @Synchronized
    fun cableConn(): Int {
        val cb = connCallBack ?: return -1
        padOctet = padAddress()?.substringAfterLast('.')?.toIntOrNull() ?: -2
        cableLinked = true
        timer?.execute { cb.cableCallback(0) }
        return 0
    }

    @Synchronized
    fun crawlerConn(): Int {
        val cb = connCallBack ?: return -1
        if (!cableLinked) return -1
        crawlerLinked = true
        timer?.execute { cb.crawlerCallback(0) }
        return 0
    }

    @Synchronized
    fun stopCableConn() { cableLinked = false }

    @Synchronized
    fun stopCrawlerConn() { crawlerLinked = false }

    @Synchronized
    fun release() {
        cableLinked = false
        crawlerLinked = false
        timer?.shutdownNow()
        timer = null
    }

    fun linked(crawler: Boolean) = if (crawler) crawlerLinked else cableLinked

    /** Runs a command on the crawler; -1 with no link, -2 when another pad holds its control. */
    @Synchronized
    fun crawlerCommand(owned: Boolean = true, block: DeviceData.() -> Unit): Int {
        if (!crawlerLinked) return -1
        if (owned && device.controlIpStuffix != padOctet) return -2
        device.block()
        return 0
    }

    @Synchronized
    fun drumCommand(owned: Boolean = true, block: DrumData.() -> Unit): Int {
        if (!cableLinked) return -1
        if (owned && drum.controlIpStuffix != padOctet) return -2
        drum.block()
        return 0
    }

    /** Drives the crawler: action is a KeyType direction (0 stops), speed a gear 1..10. */
    fun setCrawlerMove(action: Int, speed: Int): Int = crawlerCommand { moveAction = action; moveSpeed = speed }

    fun setCrawlerClutch(state: Int): Int = crawlerCommand { crawlerClutchState = state }

    /**
     * Moves the PTZ head (action as a KeyType direction, 0 stops) and sets front light and laser; flag is not simulated.
     * 127 starts the measuring sweep: in it DOWN_RIGHT (7) turns the roll to 0 and stops there, DOWN (2) turns the
     * roll on (up) with the pitch held, and UP_RIGHT (5) ends the sweep, the head back where 127 found it.
     */
    fun setPtzMove(action: Int, speed: Int, light: Int, flag: Boolean, laser: Boolean): Int = crawlerCommand {
        if (action == 127) sweepFrom = ptzPitchAngle to ptzRollAngle
        val from = sweepFrom
        ptzTarget = when {
            from == null -> null
            action == 7 -> ptzPitchAngle to 0f
            action == 5 -> from.also { sweepFrom = null }
            else -> null
        }
        ptzAction = if (ptzTarget == null) action else 0
        ptzSpeed = speed
        lightFrontPowerState = light
        laserPowerState = if (laser) 1 else 0
    }

    fun setPtzMoveToAngle(pitch: Int, roll: Int): Int = crawlerCommand { ptzAction = 0; ptzTarget = pitch.toFloat() to roll.toFloat() }

    /** Crane: 1 up, 2 down, 0 stop. */
    fun setCrawlerCrane(action: Int): Int = crawlerCommand { craneAction = action; craneTarget = -1 }

    /** Crane to a position of 1..100 percent of its height. */
    fun setCrawlerCranePosition(percent: Int): Int = crawlerCommand { craneAction = 0; craneTarget = craneHeightMax * percent / 100 }

    /** Cable reel: action 1 reels in at speed (0..3000) while held, 0 stops; the speed is kept. */
    fun setCableWire(action: Int, speed: Int): Int = drumCommand { wireAction = action; cableSpeed = speed }

    fun setCableTorque(torque: Int): Int = drumCommand { cableTorque = torque }

    fun setCableAuto(auto: Boolean): Int = drumCommand { autoWireTakeSwitch = if (auto) 1 else 0 }

    fun setCableClutch(state: Int): Int = drumCommand { cableClutchState = state }

    fun setCableMeterZero(): Int = drumCommand { distance = 0f; AbsoluteMeterCounter = 0f }

    /** Takes (true) or gives back (false) control of the crawler. */
    fun setCloudPoty(take: Boolean): Int = crawlerCommand(false) { controlIpStuffix = if (take) padOctet else 0 }

    /** Takes (true) or gives back (false) control of the drum. */
    fun setDraw(take: Boolean, force: Boolean): Int = drumCommand(false) { controlIpStuffix = if (take) padOctet else 0 }

    /** Cuts (true) or restores (false) the crawler's power through the drum. */
    fun closeSystemPower(close: Boolean): Int = drumCommand {
        powerOn = !close
        if (close) { moveAction = 0; ptzAction = 0; craneAction = 0 }
        crawlerPowerSwitchState = if (close) 0 else 1
    }

    /** Address of this pad as the devices see it: the first non-loopback IPv4 of its networks. */
    private fun padAddress(): String? {
        val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
        return cm.allNetworks.asSequence().mapNotNull { cm.getLinkProperties(it) }
            .flatMap { it.linkAddresses.asSequence() }.map { it.address }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.hostAddress
    }

    private fun tick() {
        synchronized(this) {
            val moving = powerOn && drum.emergencyState == 0
            if (crawlerLinked && moving) {
                val dir = when (moveAction) { 1, 5, 6 -> 1; 2, 7, 8 -> -1; else -> 0 }
                if (dir != 0) {
                    drive(dir * moveSpeed * 0.01f)
                    device.crawlerWheelLaps++
                }
                ptzStep()
                craneStep()
            }
            if (cableLinked && wireAction == 1) drive(-drum.cableSpeed / 30000f)
        }
        // Off the pad's network the devices' reports do not reach it.
        if (padAddress() == null) return
        if (crawlerLinked) callBack?.crawlerCallback(synchronized(this) { device.copy().also { it.crawlerClutchState = device.crawlerClutchState } })
        if (cableLinked) callBack?.cableCallback(synchronized(this) { drum })
    }

    /** Pays out (+) or takes in (-) cable; the meter counters follow. */
    private fun drive(meters: Float) {
        val step = maxOf(meters, -drum.distance)
        drum.distance += step
        drum.AbsoluteMeterCounter += step
        drum.RelativeMeterCounter += step
    }

    private fun ptzStep() {
        val rate = maxOf(ptzSpeed, 1) * 0.5f
        val target = ptzTarget
        if (target != null) {
            device.ptzPitchAngle += (target.first - device.ptzPitchAngle).coerceIn(-rate * 4, rate * 4)
            device.ptzRollAngle += (target.second - device.ptzRollAngle).coerceIn(-rate * 4, rate * 4)
            if (device.ptzPitchAngle == target.first && device.ptzRollAngle == target.second) ptzTarget = null
        } else {
            // In the measuring sweep DOWN turns the roll, not the pitch.
            val sweep = sweepFrom != null && ptzAction == 2
            val x = if (sweep) 1 else when (ptzAction) { 4, 5, 7 -> 1; 3, 6, 8 -> -1; else -> 0 }
            val y = if (sweep) 0 else when (ptzAction) { 1, 5, 6 -> 1; 2, 7, 8 -> -1; else -> 0 }
            device.ptzPitchAngle = (device.ptzPitchAngle + y * rate).coerceIn(-90f, 90f)
            device.ptzRollAngle = (device.ptzRollAngle + x * rate + 360f) % 360f
        }
        device.ptzRollAngleToCrawler = device.ptzRollAngle
    }

    private fun craneStep() {
        val delta = when {
            craneTarget >= 0 -> (craneTarget - device.craneHeight).let { it.sign * minOf(abs(it), 2) }
            craneAction == 1 -> 2
            craneAction == 2 -> -2
            else -> 0
        }
        device.craneHeight = (device.craneHeight + delta).coerceIn(0, device.craneHeightMax)
        if (device.craneHeight == craneTarget) craneTarget = -1
    }
}
