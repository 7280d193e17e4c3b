/*
 * Runs PsaiSerialServer end to end over a pseudo-terminal, using ShadowHostOs. setUp points the
 * server at the Pty path, starts a thread that copies every byte the app writes into fromPort, and
 * feeds in distance data. serve stores the protocol and settings, then launches
 * watchSerialProtocol on an IO scope. Tests send commands with pty.send, read the replies, and
 * check acknowledgements, status sentences and the config changes the commands cause. tearDown
 * cancels the server before it closes the relay and the data Koin.
 */
package com.garnelio.robot.pipecrawler.utils

import com.garnelio.robot.cctv.data.local.setAndWait
import com.garnelio.robot.cctv.data.local.closeDataKoin
import com.garnelio.robot.cctv.data.local.dataKoin
import com.garnelio.robot.pipecrawler.player.SecondaryDisplayControl
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import com.garnelio.robot.cctv.data.local.await
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [ShadowHostOs::class])
class PsaiSerialServerTest {
    private val pty = Pty()
    private val fromPort = LinkedBlockingQueue<Int>()
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * A getter, so each read goes to the server's current ConfigManager.
     */
    private val config get() = PsaiSerialServer.configManager

    @Before
    fun setUp() {
        dataKoin()
        System.setProperty("psai.serial.device", pty.path)
        thread(isDaemon = true) {
            try {
                // Stops at end of stream or when the relay closes. The thread is a daemon, so it
                // never keeps the JVM running.
                while (true) fromPort.put(pty.fromPort.read().takeIf { it >= 0 } ?: break)
            } catch (e: java.io.IOException) {
                // the relay ended
            }
        }
        SecondaryDisplayControl.available = true
        PsaiSerialServer.cctvManager.updateCableConnect(true)
        // Every status reply reports this 3400 distance as "3.40".
        PsaiSerialServer.cctvManager.updateDist(
            distance = 3400f, relativeDis = 3400f, cableType = 0, emergencyState = 0,
            firmwareVersion = "", drumLiftingAngle = 0f, drumTorqueCalibrationNum = 0,
        )
    }

    @After
    fun tearDown() {
        scope.cancel()
        pty.close()
        System.clearProperty("psai.serial.device")
        closeDataKoin()
    }

    private fun serve(protocol: String) {
        // unitType 0 prints distances in metres, and the calibration starts at 0 to 0 so any
        // change can be seen.
        config.setAndWait {
            it.copy(serialProtocol = protocol, unitType = 0, frontRtsp = "", externalDisplayOverlay = true, relaDisOfferSet = 0f to 0f)
        }
        // Launched after the settings are stored, so the server starts with this protocol.
        scope.launch { PsaiSerialServer.watchSerialProtocol() }
    }

    /** The next valid PSAI sentence with this id, as fields. */
    private fun next(id: String): List<String> {
        // A new framer per call: partial sentences and sentences with other ids are dropped.
        val framer = PsaiSentenceBuffer()
        while (true) {
            // Fails if the app sends nothing for 5 s.
            val byte = fromPort.poll(5, TimeUnit.SECONDS) ?: error("no $id sentence")
            val fields = framer.accept(byte) ?: continue
            if (fields[0] == id) return fields
        }
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out: $what" }
            Thread.sleep(10)
        }
    }

    @Test
    fun psaiHelloCommandsCalibrationAndStatus() {
        serve("PSAI")
        val hello = listOf("PSAIH", "Acmecam", "Dsender", "1.0.8-Beta.1", "1", "M", "MISOC")
        // The hello arrives without being asked once serving starts, and the PSAIQ,H query must
        // repeat it.
        assertEquals(hello, next("PSAIH"))
        pty.send(PsaiProtocol.sentence("PSAIQ,H"))
        assertEquals(hello, next("PSAIH"))

        pty.send(PsaiProtocol.sentence("PSAIC,OVL,0"))
        // The acknowledgement carries the command letter, the result and an empty reason.
        assertEquals(listOf("PSAIA", "C", "OK", ""), next("PSAIA"))
        assertTrue(config.await { !it.externalDisplayOverlay })
        pty.send(PsaiProtocol.sentence("PSAIC,CAM,MAIN"))
        assertEquals(listOf("PSAIA", "C", "ERR", "BUSY"), next("PSAIA"))

        val first = next("PSAID")
        // The fields are the distance, two empty fields and M for metres.
        assertEquals(listOf("PSAID", "3.40", "", "", "M"), first.take(5))
        // Field 5 goes up by one with each status sentence.
        assertEquals((first[5].toInt() + 1).toString(), next("PSAID")[5])

        pty.send(PsaiProtocol.sentence("PSAIS,12.5,"))
        assertEquals(listOf("PSAIA", "S", "OK", ""), next("PSAIA"))
        // 12.5 m is stored as 12500, paired with 3400, the distance set in setUp.
        assertTrue(config.await { it.relaDisOfferSet == 12500f to 3400f })
        // A status sentence built before the calibration reached the serve loop may still come first.
        assertEquals("12.50", generateSequence { next("PSAID")[1] }.take(5).first { it != "3.40" })
    }

    @Test
    fun rstClearScreenDistanceAndCalibration() {
        serve("RST")
        val reply = StringBuilder()
        // Sends the distance query up to 20 times, each time reading until a newline or 250 ms of
        // silence, because the server may not yet be reading when the first query goes out.
        for (attempt in 1..20) {
            pty.send("\u001B[100|".toByteArray())
            while (true) {
                val byte = fromPort.poll(250, TimeUnit.MILLISECONDS) ?: break
                reply.append(byte.toChar())
                if (byte == '\n'.code) break
            }
            if (reply.isNotEmpty()) break
        }
        // The RST reply is the bare distance in metres followed by CR LF.
        assertEquals("3.40\r\n", reply.toString())

        pty.send("\u001B[2J".toByteArray())
        // ESC [2J turns the overlay setting off.
        waitFor("overlay off") { !config.currConfig.externalDisplayOverlay }

        pty.send("\u001B[101;7|".toByteArray())
        // The 7 in ESC[101;7| is stored as 7000, and the paired value must be set to something
        // other than zero.
        waitFor("calibration") { config.currConfig.relaDisOfferSet.first == 7000f }
        assertNotEquals(0f, config.currConfig.relaDisOfferSet.second)
    }
}
