/*
 * Collects one command at a time: an ESC byte starts a fresh buffer, printable ASCII bytes are
 * appended, and a '|' or 'J' byte returns the whole string with its leading ESC. Each byte comes
 * with a clock value, and a partial command expires 1200 units after its ESC.
 */
package com.garnelio.robot.pipecrawler.utils

/** Accepts terminated printable RST control commands and discards anything else. */
class RstCommandBuffer {
    private val buffer = StringBuilder()
    private var startedAt = 0L

    fun accept(value: Int, now: Long): String? {
        expire(now)
        return when {
            value == 0x1b -> { buffer.setLength(0); buffer.append('\u001b'); startedAt = now; null }
            buffer.isEmpty() -> null
            // Reaching 2048 chars or receiving any non-printable byte drops the partial command;
            // for example, ESC followed by 0x0A empties the buffer, so later bytes are ignored
            // until the next ESC.
            buffer.length >= 2048 || value !in 0x20..0x7e -> { buffer.setLength(0); null }
            else -> {
                buffer.append(value.toChar())
                if (value == 0x7c || value == 0x4a) {
                    buffer.toString().also { buffer.setLength(0) }
                } else null
            }
        }
    }

    fun expire(now: Long) {
        if (buffer.isNotEmpty() && now - startedAt >= 1200) buffer.setLength(0)
    }
}
