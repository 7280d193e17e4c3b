/*
 * Reads bytes from a serial descriptor, assembles them into commands with RstCommandBuffer, and
 * dispatches each one: ESC[2J turns the overlay off, ESC[100| writes a distance reply, and
 * ESC[101;n| launches calibration. A hangup, an error or the end of the stream throws, which ends
 * the loop.
 */
package com.garnelio.robot.pipecrawler.utils

import android.os.SystemClock
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd
import com.garnelio.robot.pipecrawler.player.SecondaryDisplayControl
import java.io.FileDescriptor
import java.io.IOException
import kotlin.text.Charsets
import kotlin.text.Regex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

internal suspend fun CoroutineScope.serveRstLoop(fd: FileDescriptor) {
    val assembler = RstCommandBuffer()
    val readBuf = ByteArray(512)
    val pollfd = StructPollfd().apply {
        this.fd = fd
        events = OsConstants.POLLIN.toShort()
    }
    val pollFds = arrayOf(pollfd)
    var liveJob: Job? = null

    while (isActive) {
        // Yielding lets cancellation and a launched calibration job run between polls.
        yield()
        // Zero means the 10 ms timeout passed without data, so the assembler still gets the
        // current time when no bytes arrive.
        if (Os.poll(pollFds, 10) == 0) {
            assembler.expire(SystemClock.elapsedRealtime())
            continue
        }
        if (pollfd.revents.toInt() and (OsConstants.POLLERR or OsConstants.POLLHUP or OsConstants.POLLNVAL) != 0) {
            throw IOException("Serial disconnected")
        }
        if (pollfd.revents.toInt() and OsConstants.POLLIN == 0) continue

        val count = try {
            Os.read(fd, readBuf, 0, readBuf.size)
        } catch (e: ErrnoException) {
            // EAGAIN and EINTR go back to polling instead of ending the loop.
            if (e.errno == OsConstants.EAGAIN || e.errno == OsConstants.EINTR) continue
            throw e
        }
        // A read of zero or fewer bytes is treated as the stream closing.
        if (count <= 0) throw IOException("Serial stream ended")

        for (i in 0 until count) {
            // Masking keeps each byte in 0..255, so 0xFF arrives as 255 rather than -1; a null
            // result means no command is complete yet.
            val cmd = assembler.accept(readBuf[i].toInt() and 0xFF, SystemClock.elapsedRealtime()) ?: continue
            when {
                cmd == "\u001B[2J" -> SecondaryDisplayControl.command("OVL", "0")
                cmd == "\u001B[100|" -> {
                    val reading = PsaiSerialServer.cctvManager.viewState
                    // Without a connected cable the distance is null; an empty reply writes
                    // nothing.
                    val reply = PsaiProtocol.distance(
                        if (reading.cableConnected) reading.relativeDis else null,
                        PsaiSerialServer.configManager.currConfig.unitType
                    ).takeIf { it.isNotEmpty() } ?: continue
                    PsaiSerialServer.writeBytes(fd, (reply + "\r\n").toByteArray(Charsets.US_ASCII))
                }
                cmd.startsWith("\u001B[101;") && cmd.endsWith('|') -> {
                    // Index 6 skips the six-character prefix and the trailing | is dropped, so
                    // ESC[101;-25| gives "-25".
                    val vrmObjStr = cmd.substring(6, cmd.length - 1)
                    // Only one launched job runs at a time
                    if (vrmObjStr.matches(Regex("-?[0-9]+")) &&
                        (liveJob == null || !liveJob.isActive)
                    ) {
                        val vrmObj = vrmObjStr.toFloatOrNull()
                        if (vrmObj != null && vrmObj.isFinite()) {
                            val unitType = PsaiSerialServer.configManager.currConfig.unitType
                            // The stored job makes later 101 commands be ignored while this
                            // calibration is still active.
                            liveJob = launch {
                                serveRstCalibration(vrmObj, unitType)
                            }
                        }
                    }
                }
                else -> continue
            }
        }
    }
}
