/*
 * Holds the live CCTV view state and turns raw cable-drum distance readings into accumulated
 * travel counters and a per-call cable speed. `viewState` is a Compose state object, and every
 * update method replaces it with a modified copy. `updateDist` feeds each reading into the
 * millimetre accumulators and refreshes the distance fields. `calculateSpeed` is meant to be
 * called periodically and derives speed from the distance stored since its previous call. Callers
 * drain the travel totals through the two `consume` methods, and `triggerUsageUpdate` and
 * `watermarkEditing` relay signals to collectors.
 */
package com.garnelio.robot.pipecrawler.data.local

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.alratia.cctvsdk.DeviceData
import com.garnelio.robot.pipecrawler.data.model.CctvViewState
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

class CctvEventManager {
    /**
     * Volatile because another thread sets it while `accumulateCableDistance` reads it; while
     * false, cable movement adds nothing to the crawler total.
     */
    @Volatile
    var crawlerMoving = false

    /**
     * Compose observes this, so UI recomposes on each reassignment; fields change only through
     * `copy`, never in place.
     */
    var viewState by mutableStateOf(
        CctvViewState()
    )
        private set

    // 协调外部更新事件
    private val _usageUpdateEvent = MutableSharedFlow<Boolean>(extraBufferCapacity = 1)
    val usageUpdateEvent: SharedFlow<Boolean> = _usageUpdateEvent.asSharedFlow()

    // 水印编辑状态
    private val _watermarkEditing = kotlinx.coroutines.flow.MutableStateFlow(false)
    val watermarkEditing: kotlinx.coroutines.flow.StateFlow<Boolean> = _watermarkEditing.asStateFlow()

    fun setWatermarkEditing(editing: Boolean) {
        _watermarkEditing.value = editing
    }

    /**
     * `tryEmit` never suspends; if the one-slot buffer is already full the new value is dropped.
     */
    fun triggerUsageUpdate(isReset: Boolean) {
        _usageUpdateEvent.tryEmit(isReset)
    }

    /**
     * Whole millimetres travelled since the last `consume` call; atomic so a reader can take and
     * zero the total in one step.
     */
    private val cableDistanceAccumMm = AtomicLong(0)
    private val crawlerDistanceAccumMm = AtomicLong(0)
    /**
     * Sub-millimetre fractions not yet added to the matching accumulator, always kept in the range
     * 0 to under 1.
     */
    private var cableRemainderMm = 0f
    private var crawlerRemainderMm = 0f
    /**
     * Null means no baseline, so the next reading only sets one and adds no distance.
     */
    private var lastCableDistanceMm: Float? = null
    // 标记为true时，下一次updateDist调用会重置速度计算的基准
    private var resetSpeedBaselineOnNextDistanceUpdate: Boolean = false

    private fun accumulateCableDistance(distanceMm: Float) {
        lastCableDistanceMm?.let { last ->
            var deltaMM = Math.abs(distanceMm - last)
            // 过滤突变：到位置0且跳变大于100
            if (!(distanceMm == 0f && deltaMM > 100f)) {
                // Delta is absolute, so paying cable out and reeling it in both count as travel.
                if (deltaMM > 0f) {
                    // Fractions below 1 mm are carried over until they add up to a whole
                    // millimetre. For example, two deltas of 0.6 add 0 and then 1.
                    cableRemainderMm = cableDistanceAccumMm.addWholeMm(cableRemainderMm + deltaMM)
                    // Crawler travel uses the same cable delta, counted only while the crawler is
                    // flagged as moving.
                    if (crawlerMoving) {
                        crawlerRemainderMm = crawlerDistanceAccumMm.addWholeMm(crawlerRemainderMm + deltaMM)
                    }
                }
            }
        }
        // Updated even when a jump was filtered. For example, a reading of 0 after 500 is skipped,
        // and the next reading is then measured from 0.
        lastCableDistanceMm = distanceMm
    }

    /** Adds the whole millimetres of [mm] and returns the fraction left over. */
    private fun AtomicLong.addWholeMm(mm: Float): Float {
        // `toLong` truncates, so 1.7 adds 1 and returns 0.7.
        val whole = mm.toLong()
        addAndGet(whole)
        return mm - whole
    }

    /**
     * Returns the total since the previous call and zeroes it, so each millimetre is reported
     * once.
     */
    fun consumeCableDistanceMm(): Long = cableDistanceAccumMm.getAndSet(0)

    fun consumeCrawlerDistanceMm(): Long = crawlerDistanceAccumMm.getAndSet(0)

    // 清除距离基准，下一次距离更新不计入累计
    fun resetCableDistanceBaseline() {
        lastCableDistanceMm = null
    }

    fun resetCableSpeedOnNextDistanceUpdate() {
        synchronized(speedCalculationLock) {
        // 标记下一次距离更新时重置速度基准
        resetSpeedBaselineOnNextDistanceUpdate = true
        }
    }

    // 速度计算的基准距离与锁
    private var lastDistance = viewState.cableDistance
    private val speedCalculationLock = Any()

    fun emitState(state: CctvViewState) {
        viewState = state
    }

    fun updateDist(distance: Float, absDis: Float = 0f, relativeDis:Float = 0f, ip: Int = -1,cableType: Int, emergencyState: Int,firmwareVersion: String,isSupportMeterControl: Boolean = false,
                   drumLiftingAngle:Float, drumTorqueCalibrationNum:Int) {
        // Runs outside the speed lock; the accumulators do not depend on the speed baseline.
        accumulateCableDistance(distance)

        synchronized(speedCalculationLock) {
            // 检查是否需要重置速度基准
            if (resetSpeedBaselineOnNextDistanceUpdate) {
                // The baseline becomes the new reading, so the next `calculateSpeed` measures from
                // here and not across the jump that caused the reset.
                lastDistance = distance
                resetSpeedBaselineOnNextDistanceUpdate = false
            }

            viewState = viewState.copy(
                cableDistance = distance,
                absDis = absDis,
                relativeDis = relativeDis,
                cableIp = ip,
                cableType = cableType,
                emergencyState = emergencyState,
                cableFirwareVersion = firmwareVersion,
                isSupportMeterControl = isSupportMeterControl,
                drumLiftAngle = drumLiftingAngle,
                drumTorqueCaliNum = drumTorqueCalibrationNum,
            )
        }

    }

    fun updateCableConnect(connected: Boolean) {
        viewState = viewState.copy(cableConnected = connected)
    }

    fun updateCrawlerConnect(connected: Boolean) {
        // A lost crawler link also marks the PTZ and crane offline, since their status arrives
        // through the crawler.
        viewState = if (!connected) {
            viewState.copy(
                ptzOnline = 0,
                craneOnline = 0,
                crawlerConnected = connected
            )
        } else {
            viewState.copy(crawlerConnected = connected)
        }
    }

    // 更新IP字符串
    fun updatePadIp(ip: String) {
        viewState = viewState.copy(padIp = ip)
    }

    // 更新缆线或爬虫机器人连接状态，一起更新，保持一致性
    fun updateRobotConnected(cabled: Boolean = false, crawlered: Boolean = false) {
        // Only the crawler flag decides whether PTZ and crane are cleared; the cable flag is
        // copied as given.
        viewState = if (!crawlered) {
            viewState.copy(
                cableConnected = cabled,
                crawlerConnected = crawlered,
                ptzOnline = 0,
                craneOnline = 0
            )
        } else {
            viewState.copy(
                cableConnected = cabled,
                crawlerConnected = crawlered
            )
        }
    }

    fun updateDeviceData(data: DeviceData) {

        // PTZ and crane online flags are taken from the device data here, overriding any zeroing
        // done on disconnect.
        viewState = viewState.copy(
            crawlerPitchAngle = data.crawlerPitchAngle,
            crawlerRollAngle = data.crawlerRollAngle,
            crawlerYawAngle = data.crawlerYawAngle,
            crawlerAirPressure1 = data.crawlerAirPressure1,
            crawlerAirPressure2 = data.crawlerAirPressure2,
            crawlerTemperature = data.crawlerTemperature,
            crawlerHumidity = data.crawlerHumidity,
            crawlerWheelLaps = data.crawlerWheelLaps,
            ptzPitchAngle = data.ptzPitchAngle,
            ptzRollAngle = data.ptzRollAngle,
            ptzRollAngleToCrawler = data.ptzRollAngleToCrawler,
            ptzAirPressure1 = data.ptzAirPressure1,
            ptzAirPressure2 = data.ptzAirPressure2,
            ptzTemperature = data.ptzTemperature,
            ptzHumidity = data.ptzHumidity,
            ptzOnline = data.ptzOnline,
            craneHeight = data.craneHeight,
            craneAngle = data.craneAngle,
            craneAirPressure1 = data.craneAirPressure1,
            craneAirPressure2 = data.craneAirPressure2,
            craneTemperature = data.craneTemperature,
            craneHumidity = data.craneHumidity,
            craneOnline = data.craneOnline,
            crawlerIp = data.controlIpStuffix,
            crawlerType = data.crawlerModel,
            crawlerFirwareVersion = data.crawlerFirmwareVersion,
            ptzFirwareVersion = data.ptzFirmwareVersion,
            crawlerUid = data.crawlerUid,
            laserState = data.laserPowerState,
            lightFront = data.lightFrontPowerState,
            lightBack = data.lightBackPowerState,
            craneHeightMax = data.craneHeightMax,
            crawlerClutchState = data.crawlerClutchState
        )
    }

    fun updateCrawlerIp(crawlerIp: Int = -1) {
                viewState = viewState.copy(
                    crawlerIp = crawlerIp
                )
    }

    fun calculateSpeed() {
        synchronized(speedCalculationLock) {
            // 只有在不需要重置基准时，才执行速度计算
            if (!resetSpeedBaselineOnNextDistanceUpdate) {
                // While the reset flag is pending, speed and baseline stay unchanged until
                // `updateDist` clears the flag.
                var currentDistance = viewState.cableDistance
                // Speed is the distance change per call, not per second. For example, 1200 then
                // 1500 gives 300.
                var speed = currentDistance - lastDistance
                viewState = viewState.copy(
                    cableSpeed = speed,
                )
                // The baseline starts from the initial `viewState` distance, which is why
                // `lastDistance` is declared after `viewState`.
                lastDistance = currentDistance
            }
        }
    }
}
