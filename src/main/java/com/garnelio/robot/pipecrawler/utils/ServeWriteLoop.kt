/*
 * Sends a PSAID sentence over the serial descriptor about every 100 ms, carrying distance, crawler
 * pitch, a unit letter and a sequence number. hello announces the configured unit with PSAIH and
 * stores it in declaredUnit, and the loop re-announces when the settings change. Each sentence is
 * written while holding the writer mutex.
 */
package com.garnelio.robot.pipecrawler.utils

import android.os.SystemClock

import java.io.FileDescriptor
import java.util.Locale

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Sends the PSAIH hello sentence with the unit the settings hold, and records that unit in
 * declaredUnit.
 */
internal suspend fun hello(declaredUnit: Ref.IntRef, fd: FileDescriptor) {
    // Unit setting 0 maps to M and any other value maps to F, both here and in every PSAID
    // sentence.
    declaredUnit.element = PsaiSerialServer.configManager.currConfig.unitType
    val unit = if (declaredUnit.element == 0) "M" else "F"
    val version = "1.0.8-Beta.1"
    // Keep printable ASCII only and drop the sentence delimiters
    val sanitized = buildString {
        for (ch in version) {
            val isInvalid = ch.code < 0x20 || ch.code >= 0x7f || ch in ",${'$'}*"
            if (!isInvalid) append(ch)
        }
    }
    // Caps the version field at 20 characters after filtering.
    val safeVersion = sanitized.take(20)
    PsaiSerialServer.writeSentence(fd, "PSAIH,Acmecam,Dsender,$safeVersion,1,$unit,MISOC")
}

internal suspend fun CoroutineScope.serveWriteLoop(
    writer: Mutex,
    declaredUnit: Ref.IntRef,
    nextDistanceMm: Ref.ObjectRef<Float?>,
    fd: FileDescriptor,
    sequence: Ref.IntRef,
) {
    while (isActive) {
        // Work time is subtracted from the wait. For example, 30 ms of work gives a 70 ms delay,
        // and 150 ms of work gives the 1 ms minimum.
        val loopStartMs = SystemClock.elapsedRealtime()
        writer.withLock {
            // If the unit in the settings differs from the one last sent, the unit is announced
            // again, so later distances match the declared unit.
            if (declaredUnit.element != PsaiSerialServer.configManager.currConfig.unitType) {
                hello(declaredUnit, fd)
            }
            val state = PsaiSerialServer.cctvManager.viewState
            // A pending one-shot distance takes priority. Otherwise the relative distance is used
            // only while the cable is connected; if not, null goes to the formatter.
            val distanceMm = nextDistanceMm.element ?: state.relativeDis.takeIf { state.cableConnected }
            val pitch = state.crawlerPitchAngle.takeIf { state.crawlerConnected && it.isFinite() }
            // With no connected crawler or a non-finite pitch, the orientation field stays empty.
            val orientation = pitch?.let { String.format(Locale.US, "%.2f", it) }.orEmpty()
            val unitText = if (declaredUnit.element == 0) "M" else "F"
            PsaiSerialServer.writeSentence(
                fd,
                "PSAID,${PsaiProtocol.distance(distanceMm, declaredUnit.element)},,$orientation,$unitText,${sequence.element}",
            )
            // Clears the override so that it is sent in only one sentence.
            nextDistanceMm.element = null
            // Sequence number wraps at 16 bits.
            sequence.element = (sequence.element + 1) and 0xFFFF
        }
        // Keep roughly a 100 ms period between sentences.
        delay((100L - (SystemClock.elapsedRealtime() - loopStartMs)).coerceAtLeast(1L))
    }
}
