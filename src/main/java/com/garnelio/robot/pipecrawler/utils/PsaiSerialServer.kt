package com.garnelio.robot.pipecrawler.utils

import android.os.SystemClock
import android.serialport.SerialPort
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import com.garnelio.robot.cctv.data.local.ConfigManager
import com.garnelio.robot.pipecrawler.data.local.CctvEventManager
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

object PsaiSerialServer : KoinComponent {
    private const val TAG = "PsaiSerial"
    const val DEVICE_PATH = "/dev/ttyGS0"

    /** The gadget port; the setting psai.serial.device points it elsewhere (a pseudo-terminal on a host). */
    private val devicePath: String get() = System.getProperty("psai.serial.device", DEVICE_PATH)

    private var job: Job? = null
    internal val configManager: ConfigManager by inject()
    internal val cctvManager: CctvEventManager by inject()

    // Background scope for the serial loop
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Synchronized
    fun start() {
        // Together with @Synchronized, this keeps repeated calls from launching a second loop on
        // the same device.
        if (job?.isActive == true) return
        job = scope.launch {
            watchSerialProtocol()
        }
    }

    // Setup and open the serial port, delegating the loop handling to service/RST functions
    internal suspend fun runPort(rst: Boolean) {
        // Starts 10 s in the past so the first failure is logged even right after boot; later
        // failures are logged at most once per 10 s.
        var lastError = -10_000L
        while (currentCoroutineContext().isActive) {
            var port: SerialPort? = null
            try {
                // Open the port with the correct baud rate for the chosen protocol
                port = SerialPort.newBuilder(devicePath, if (rst) 9_600 else 115_200)
                    .dataBits(8)
                    .parity(0)
                    .stopBits(1)
                    .flags(OsConstants.O_NOCTTY or OsConstants.O_NONBLOCK)
                    .build()

                // The raw descriptor is used so reads and writes go through Os and honour
                // O_NONBLOCK.
                val fd = (port.inputStream as FileInputStream).fd
                val buffer = ByteArray(512)

                // Flush stale data from the port on start (at most 4 reads)
                var drained = 0
                // At most 4 reads (2048 bytes) are discarded. The loop stops early on EOF or
                // EAGAIN, meaning nothing is queued. EINTR still counts as one of the 4.
                while (drained < 4) {
                    try {
                        if (Os.read(fd, buffer, 0, buffer.size) <= 0) break
                    } catch (error: ErrnoException) {
                        if (error.errno == OsConstants.EAGAIN) break
                        if (error.errno != OsConstants.EINTR) throw error
                    }
                    drained++
                }

                LogPlus.i(TAG, "Opened ${devicePath}: ${if (rst) "RST/XBOB 9600" else "PSAI 115200"} 8N1")

                // Delegate the main loop handling
                if (rst) {
                    serveRst(fd)
                } else {
                    serve(fd)
                }
            } catch (error: CancellationException) {
                // Rethrown so cancellation ends the loop instead of being caught below and retried
                // as a port error.
                throw error
            } catch (error: Exception) { // Catch all exceptions to safely attempt reconnection
                val now = SystemClock.elapsedRealtime()
                if (now - lastError >= 10_000) {
                    LogPlus.e(TAG, "Serial unavailable: $devicePath", error)
                    lastError = now
                }
            } finally {
                // Runs on every exit, including cancellation, so each retry reopens a fresh
                // descriptor.
                port?.tryClose()
            }
            delay(1_000) // Wait before attempting to reopen the port
        }
    }

    /**
     * Serves the RST/XBOB link on the opened descriptor until the scope is cancelled.
     */
    private suspend fun serveRst(fd: FileDescriptor) {
        coroutineScope {
            serveRstLoop(fd)
        }
    }

    /**
     * Serves the PSAI link on the opened descriptor until the scope is cancelled.
     */
    private suspend fun serve(fd: FileDescriptor) {
        coroutineScope {
            with(PsaiSerialServeLoop(fd)) { serve() }
        }
    }

    /**
     * Frames the body as a protocol sentence and writes it to the serial port.
     */
    internal suspend fun writeSentence(fd: FileDescriptor, body: String) {
        writeBytes(fd, PsaiProtocol.sentence(body))
    }

    /**
     * Writes all bytes to the non-blocking descriptor, retrying on EAGAIN/EINTR within a 30 ms deadline.
     */
    internal suspend fun writeBytes(fd: FileDescriptor, data: ByteArray) {
        var offset = 0
        // The 30 ms deadline covers the whole buffer, not each partial write.
        val deadline = SystemClock.elapsedRealtime() + 30
        while (offset < data.size && currentCoroutineContext().isActive) {
            if (SystemClock.elapsedRealtime() >= deadline) {
                throw IOException("Serial write timed out")
            }
            try {
                val written = Os.write(fd, data, offset, data.size - offset)
                // A zero-byte write is treated as failure rather than retried until the deadline.
                if (written <= 0) throw IOException("Serial write failed")
                offset += written
            } catch (error: ErrnoException) {
                if (error.errno != OsConstants.EAGAIN && error.errno != OsConstants.EINTR) throw error
                delay(2) // Back off briefly before retrying
            }
        }
    }
}
