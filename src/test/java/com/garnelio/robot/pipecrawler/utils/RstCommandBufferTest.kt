/*
 * Tests RstCommandBuffer, which takes one byte with a timestamp and returns a command only once an
 * ESC [ sequence is ended, as these are, by '|' or 'J'. Bytes outside a command, a control byte in
 * the middle of one, or a partial command held too long give nothing.
 */
package com.garnelio.robot.pipecrawler.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RstCommandBufferTest {

    private fun feed(buffer: RstCommandBuffer, text: String, now: Long = 0L): List<String> =
        text.mapNotNull { buffer.accept(it.code, now) }

    @Test
    fun returnsTerminatedCommandsAndIgnoresNoise() {
        val buffer = RstCommandBuffer()
        assertEquals(listOf("\u001b[100|", "\u001b[2J"), feed(buffer, "xx\u001b[100|zz\u001b[2J"))
        // a control byte drops the partial command
        assertEquals(emptyList<String>(), feed(buffer, "\u001b[10\u00011;5|"))
    }

    @Test
    fun partialCommandExpires() {
        val buffer = RstCommandBuffer()
        feed(buffer, "\u001b[101;", now = 0L)
        // The command was started at time 0, so the terminator at 1200 ms finds it expired.
        assertNull(buffer.accept('|'.code, 1200L))
    }
}
