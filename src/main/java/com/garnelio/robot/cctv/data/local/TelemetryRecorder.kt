/*
 * Samples the robot's cable distance, pitch and roll from CctvEventManager's view state and writes
 * them to the database through GarnelioDao in batches. start binds a media ID, an inspection ID
 * and a record-time provider, then launches collectLoop on an IO scope. The loop merges change
 * events with a one-second ticker and keeps a reading when distance or pitch moves enough or a
 * heartbeat is due. Kept samples go into a buffer shared under one mutex, which is written out
 * when it reaches BATCH_SIZE and again by stop.
 */
package com.garnelio.robot.cctv.data.local

import androidx.compose.runtime.snapshotFlow
import com.garnelio.robot.cctv.data.local.dao.GarnelioDao
import com.garnelio.robot.cctv.data.local.entity.TelemetrySampleEntity
import com.garnelio.robot.pipecrawler.data.local.CctvEventManager
import com.garnelio.robot.pipecrawler.utils.LogPlus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.math.abs

/**
 * 数据层：订阅 [CctvEventManager.viewState] 的 cableDistance / pitch / roll，
 * 按“距离跳变 / 俯仰跳变 / 1s 心跳”三条规则采样，攒批写入数据库。
 */
class TelemetryRecorder(
     /** 机器人状态来源 */
    private val cctvEventManager: CctvEventManager,
     /** 数据存储 DAO */
    private val dao: GarnelioDao
) {
    /**
     * Handle of the running collectLoop, or null when idle; start and stop read and replace it
     * only while holding the mutex.
     */
    private var job: Job? = null

     /** 当前绑定的媒体 ID */
    internal var currentMediaId: Long = 0
     /** 当前检测任务 ID */
    internal var currentInspectionId: Long = 0
    /**
     * SupervisorJob means a failed collection does not cancel the scope, so later start calls can
     * still launch on it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // buffer 在 start / stop / 采样回调 + flush 之间多线程访问，由 mutex 保护
    private val mutex = Mutex()

     /** 录像时刻获取 */
    internal var recordTimeProvider: () -> Long = { 0L }

     /** 待批量写入的采样缓冲 */
    private val buffer = ArrayDeque<TelemetrySampleEntity>(BATCH_SIZE)

    /** 启动采样。会取消上一个未结束的 Job 并清空 buffer（保险起见先 flush 一遍）。 */
    suspend fun start(
        mediaId: Long,
        inspectionId: Long,
        recordTimeProvider: () -> Long = { 0L }
    ) {
        mutex.withLock {
            job?.let {
                LogPlus.w("TelemetryRecorder: 上一个采集 Job 未结束，先收尾")
                // Waiting for the old loop to end before flushing stops it from appending into the
                // buffer after the flush has taken its contents.
                it.cancelAndJoin()
                flushLocked()
            }
            currentMediaId = mediaId
            currentInspectionId = inspectionId
            this@TelemetryRecorder.recordTimeProvider = recordTimeProvider
            // Anything still buffered is dropped here, so samples appended after the flush cannot
            // carry over into the new run.
            buffer.clear()
            job = scope.launch { collectLoop() }
            LogPlus.w("TelemetryRecorder: start mediaId=$mediaId inspectionId=$inspectionId")
        }
    }

    /** 停止采样，并把 buffer 里所有剩余数据落库。 */
    suspend fun stop() {
        mutex.withLock {
            job?.cancelAndJoin()
            job = null
            flushLocked()
            LogPlus.w("TelemetryRecorder: stop, total flushed for mediaId=$currentMediaId")
        }
    }

    private suspend fun collectLoop() {
        // NaN marks that nothing has been sampled yet; collect treats that as the first sample.
        var lastSampledDistance = Float.NaN
        var lastSampledPitch = Float.NaN
        var lastSampledAtMs = 0L

        // 心跳 ticker：1 秒发一次"基准点"让心跳判断能被唤醒
        val ticker = flow {
            while (true) {
                delay(HEARTBEAT_MS)
                val viewState = cctvEventManager.viewState
                emit(
                    Triple(
                        viewState.cableDistance,
                        viewState.crawlerPitchAngle,
                        viewState.crawlerRollAngle
                    )
                )
            }
        }

        // 状态变化事件——其中任何一个源有事件就走采样判定
        merge(
            snapshotFlow {
                val viewState = cctvEventManager.viewState
                Triple(
                    viewState.cableDistance,
                    viewState.crawlerPitchAngle,
                    viewState.crawlerRollAngle
                )
            },
            ticker
        ).collect { (distance, pitch, roll) ->
            val now = System.currentTimeMillis()
            val firstSample = lastSampledDistance.isNaN()
            val deltaDist = if (firstSample) Float.MAX_VALUE else abs(distance - lastSampledDistance)
            val deltaPitch = if (firstSample) Float.MAX_VALUE else abs(pitch - lastSampledPitch)
            val heartbeatDue = (now - lastSampledAtMs) >= HEARTBEAT_MS

            // 采样原因：0 = 距离跳变，1 = 俯仰跳变，2 = 心跳
            val reason = when {
                firstSample -> 2   // 第一笔给个心跳算基准
                deltaDist >= DISTANCE_THRESHOLD_MM -> 0
                deltaPitch >= ANGLE_THRESHOLD_DEG -> 1
                heartbeatDue -> 2
                else -> return@collect  // 不触发，跳过
            }

            // 采样点
            lastSampledDistance = distance
            lastSampledPitch = pitch
            lastSampledAtMs = now

            val item = TelemetrySampleEntity(
                mediaId = currentMediaId,
                inspectionId = currentInspectionId,
                offsetMs = recordTimeProvider(),
                cableDistanceMm = distance,
                pitchDeg = pitch,
                rollDeg = roll,
                triggerReason = reason,
                wallClockMs = now
            )
            appendAndMaybeFlush(item)
            LogPlus.w("我正在采集==>${item}")
        }
    }

    /**
     * Takes the same mutex as start and stop, so an append cannot interleave with their flush.
     */
    internal suspend fun appendAndMaybeFlush(sample: TelemetrySampleEntity) {
        mutex.withLock {
            buffer.addLast(sample)
            if (buffer.size >= BATCH_SIZE) {
                flushLocked()
            }
        }
    }

    /**
     * The caller must already hold the mutex. Items leave the buffer before the insert, so if the
     * insert throws, that batch is only logged and not kept.
     */
    private suspend fun flushLocked() {
        if (buffer.isEmpty()) return
        val items = buffer.toList()
        buffer.clear()
        try {
            dao.insertTelemetrySamples(items)
        } catch (e: Throwable) {
            LogPlus.w("TelemetryRecorder: flush failed ${e.message}")
        }
    }

    companion object {
        private const val HEARTBEAT_MS = 1000L
        private const val DISTANCE_THRESHOLD_MM = 50f     // 距离变化超过 50mm 触发
        private const val ANGLE_THRESHOLD_DEG = 0.5f      // 俯仰角变化超过 0.5° 触发
        private const val BATCH_SIZE = 20                 // 攒满 20 笔批量写
    }
}
