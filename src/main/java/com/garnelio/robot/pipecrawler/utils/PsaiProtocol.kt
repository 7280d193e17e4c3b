/*
 * Builds NMEA-style PSAI sentences as ASCII in the form $body*HH plus CRLF, where HH is the XOR of
 * the body characters, up to 82 characters long. Also formats distances.
 */
package com.garnelio.robot.pipecrawler.utils

import java.util.Locale

object PsaiProtocol {
    val number = Regex("""-?[0-9]+(?:\.[0-9]+)?""")

    fun sentence(body: String): ByteArray {
        require(body.all { it in ' '..'~' && it != '$' && it != '*' })
        var checksum = 0
        body.forEach { checksum = checksum xor it.code }
        val text = "\$$body*${checksum.toString(16).uppercase().padStart(2, '0')}\r\n"
        require(text.length <= 82) { "PSAI sentence exceeds 82 bytes" }
        return text.toByteArray(Charsets.US_ASCII)
    }

    fun distance(distanceMm: Float?, unitType: Int): String =
        distanceMm?.takeIf { it.isFinite() }?.let {
            val meters = it / 1000.0
            // unitType 0 gives metres and any other value gives feet. For example, 1500 mm with
            // unitType 1 gives "4.92". A null or non-finite input gives "".
            val value = if (unitType == 0) meters else meters * 3.28084
            "%.2f".format(Locale.US, value)
        }.orEmpty()
}
