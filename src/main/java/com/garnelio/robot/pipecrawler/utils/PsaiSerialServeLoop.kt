/*
 * Serves a sentence protocol over a serial file descriptor. serve polls the descriptor, feeds each
 * received byte to a sentence framer and passes each completed sentence to handle, while a second
 * coroutine streams status sentences. Every write to the descriptor is made under one Mutex, so
 * hello, acknowledgement and status sentences cannot interleave. A PSAIS request starts a distance
 * calibration on the IO dispatcher. A successful result is stored in distanceMm, which the status
 * coroutine notices by polling and sends once.
 */
package com.garnelio.robot.pipecrawler.utils

import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd
import com.garnelio.robot.pipecrawler.player.SecondaryDisplayControl
import java.io.FileDescriptor
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.yield
import kotlin.jvm.internal.Ref

internal class PsaiSerialServeLoop(private val fd: FileDescriptor) {
    /**
     * Waiter and calibration call from the last PSAIS request; while either is unfinished, a new
     * PSAIS gets BUSY.
     */
    private var job: Job? = null
    private var deferred: Deferred<Float?>? = null
    /**
     * Last successful calibration result, read only through the lambda that serve hands to
     * reportStatus.
     */
    private var distanceMm: Float? = null
    /**
     * Unit code: 0 is treated as metres and any other value as feet in the PSAIS conversion.
     */
    private var unitType = 0

    private suspend fun sendHello() {
        val declaredUnit = Ref.IntRef()
        hello(declaredUnit, fd)
        // The unit declared by the hello replaces the one taken from the config; every caller
        // holds the writer lock.
        unitType = declaredUnit.element
    }

    /**
     * Streams the PSAID status sentences; a distance newly given by [distance] (a calibration
     * result) is sent once in place of the cable reading.
     */
    private suspend fun CoroutineScope.reportStatus(writer: Mutex, distance: () -> Float?) {
        val declaredUnit = Ref.IntRef().apply { element = writer.withLock { unitType } }
        val nextDistanceMm = Ref.ObjectRef<Float?>()
        launch {
            var last = distance()
            while (isActive) {
                delay(10)
                val current = distance()
                // Polls every 10 ms and forwards only a change, so a result is not resent; the
                // write takes the same lock the write loop is given.
                if (current != last) writer.withLock { nextDistanceMm.element = current }
                last = current
            }
        }
        serveWriteLoop(writer, declaredUnit, nextDistanceMm, fd, Ref.IntRef())
    }

    private suspend fun sendAck(command: String, reason: String = "") {
        // An empty reason gives PSAIA,S,OK, with a trailing comma; a reason of RANGE gives
        // PSAIA,S,ERR,RANGE.
        PsaiSerialServer.writeSentence(fd, "PSAIA,$command,${if (reason.isEmpty()) "OK" else "ERR"},$reason")
    }

    private suspend fun CoroutineScope.handle(writer: Mutex, parts: List<String>) {
        when (parts[0]) {
            "PSAIQ" -> if (parts.getOrNull(1) == "H") writer.withLock { sendHello() }
            "PSAIC" -> writer.withLock {
                val device = parts.getOrNull(1)
                val command = parts.getOrNull(2)
                val config = PsaiSerialServer.configManager.currConfig
                // A camera with a blank stream address is answered BUSY without reaching the
                // display control; otherwise the control's returned reason decides the ack, and an
                // empty reason means OK.
                val reason = if (device == "CAM" && (
                        command == "MAIN" && config.frontRtsp.isBlank() ||
                            command == "SAT" && config.backRtsp.isBlank()
                        )
                ) "BUSY" else SecondaryDisplayControl.command(device, command)
                sendAck("C", reason)
            }
            "PSAIS" -> {
                val relative = parts.getOrNull(1)
                val absolute = parts.getOrNull(2)
                val reason = when {
                    relative == null || absolute == null -> "SYNTAX"
                    listOf(relative, absolute).any { it.isNotEmpty() && !PsaiProtocol.number.matches(it) } -> "SYNTAX"
                    absolute.isNotEmpty() -> "UNSUPPORTED"
                    // True when no calibration was ever started, or when both the waiter and the
                    // call have finished.
                    job?.isCompleted != false && deferred?.isCompleted != false -> ""
                    else -> "BUSY"
                }
                if (reason.isNotEmpty()) {
                    writer.withLock { sendAck("S", reason) }
                    return
                }
                // An empty relative field passes every check above and is acknowledged as OK
                // without calibrating.
                if (relative.isNullOrEmpty()) {
                    writer.withLock { sendAck("S") }
                    return
                }
                val mm = relative.toFloatOrNull()
                val unit = writer.withLock { unitType }
                // Metres (unit 0) or feet scaled by 1000 and converted to millimetres
                val value = mm?.let { if (unit == 0) 1e3f * it else 1e3f * it / 3.28084f }
                // value serves only as a range check: 1.5 metres gives 1500, but 1e38 metres gives
                // 1e41, which is not finite, so the reply is RANGE.
                if (mm == null || !mm.isFinite() || value?.isFinite() != true) {
                    writer.withLock { sendAck("S", "RANGE") }
                    return
                }
                val request = async(Dispatchers.IO) {
                    try {
                        PsaiSerialServer.configManager.calibrateRelativeDistance(
                            mm,
                            PsaiSerialServer.cctvManager,
                            unit,
                        )
                    } catch (e: CancellationException) {
                        // Rethrown so that cancelling the request after a timeout still stops it;
                        // any other failure becomes a null result.
                        throw e
                    } catch (e: Exception) {
                        LogPlus.e("PsaiSerial", "Distance calibration failed", e)
                        null
                    }
                }.also { deferred = it }
                job = launch {
                    // A null result means either a 125 ms timeout or a failed calibration; both
                    // reply BUSY and leave distanceMm unchanged.
                    val result = withTimeoutOrNull(125L) { request.await() }
                    if (result == null) request.cancel()
                    writer.withLock {
                        if (result == null) sendAck("S", "BUSY")
                        else sendAck("S")
                        if (result != null) distanceMm = result
                    }
                }
            }
        }
    }

    suspend fun CoroutineScope.serve() {
        val writer = Mutex()
        unitType = PsaiSerialServer.configManager.currConfig.unitType
        writer.withLock { sendHello() }
        launch { reportStatus(writer) { distanceMm } }

        val framer = PsaiSentenceBuffer()
        val buffer = ByteArray(512)
        val poll = StructPollfd().apply {
            this.fd = this@PsaiSerialServeLoop.fd
            events = OsConstants.POLLIN.toShort()
        }
        while (isActive) {
            yield()
            // The 10 ms timeout keeps the loop checking isActive; a result of zero means no
            // descriptor is ready.
            if (Os.poll(arrayOf(poll), 10) == 0) continue
            val revents = poll.revents.toInt()
            if (revents and (OsConstants.POLLERR or OsConstants.POLLHUP or OsConstants.POLLNVAL) != 0) {
                throw IOException("Serial disconnected")
            }
            if ((revents and OsConstants.POLLIN) == 0) continue
            val count = try {
                Os.read(fd, buffer, 0, buffer.size)
            } catch (e: ErrnoException) {
                // Transient errors go back to polling; any other errno ends serve with the
                // exception.
                if (e.errno == OsConstants.EAGAIN || e.errno == OsConstants.EINTR) continue
                throw e
            }
            if (count <= 0) throw IOException("Serial stream ended")
            for (index in 0 until count) {
                // Masking gives 0..255; the framer returns parts only when a sentence completes,
                // and null otherwise.
                val parts = framer.accept(buffer[index].toInt() and 0xff) ?: continue
                handle(writer, parts)
            }
        }
    }
}
