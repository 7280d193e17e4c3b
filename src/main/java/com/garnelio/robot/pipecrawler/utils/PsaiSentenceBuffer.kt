/*
 * Rebuilds PSAI sentences from a stream fed one value at a time. '$' starts a line and '\n' ends
 * it. A finished line yields its comma-split fields only if its framing, checksum and id pass.
 * Every other call returns null.
 */
package com.garnelio.robot.pipecrawler.utils

class PsaiSentenceBuffer {
    private val line = StringBuilder()

    fun accept(value: Int): List<String>? {
        if (value == '$'.code) {
            line.setLength(0)
            line.append('$')
            return null
        }
        if (line.isEmpty()) return null
        if (value == '\n'.code) {
            val text = line.toString().removeSuffix("\r")
            line.setLength(0)
            val index = text.indexOf('*')
            // '*' must come at index 6 or later, so the body has at least five characters. Exactly
            // two checksum characters must follow it.
            if (index < 6 || text.length != index + 3) return null
            val checksum = text.substring(index + 1)
            if (checksum.any { it !in '0'..'9' && it !in 'A'..'F' }) return null
            val body = text.substring(1, index)
            if (body.any { it !in ' '..'~' }) return null
            var actual = 0
            body.forEach { actual = actual xor it.code }
            if (actual != checksum.toInt(16)) return null
            val fields = body.split(',')
            return fields.takeIf {
                it.first().let { id ->
                    id.length == 5 && id.startsWith("PSAI") && id.last() in 'A'..'Z'
                }
            }
        }
        // An overlong or non-printable input drops the partial line, and later values are ignored
        // until the next '$'.
        if (line.length >= 81 || (value !in 32..126 && value != '\r'.code)) {
            line.setLength(0)
            return null
        }
        line.append(value.toChar())
        return null
    }
}
