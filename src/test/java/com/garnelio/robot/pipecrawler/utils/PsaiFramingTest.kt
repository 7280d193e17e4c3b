/*
 * Unit tests for PSAI framing. PsaiProtocol.sentence wraps a body as $body*XX CR LF, where XX is
 * the upper-case hex XOR of the body's characters. PsaiSentenceBuffer takes one byte at a time and
 * returns a sentence's fields only when the checksum and id pass. PsaiProtocol.distance formats a
 * distance for a unit.
 */
package com.garnelio.robot.pipecrawler.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class PsaiFramingTest {

    /**
     * One accept per character, with mapNotNull keeping only the completed sentences.
     */
    private fun feed(buffer: PsaiSentenceBuffer, text: String): List<List<String>> =
        text.mapNotNull { buffer.accept(it.code) }

    @Test
    fun sentenceCarriesXorChecksumAndRoundTrips() {
        // 'A' (0x41) XOR 'B' (0x42) = 0x03.
        assertEquals("\$AB*03\r\n", String(PsaiProtocol.sentence("AB"), Charsets.US_ASCII))
        val fields = feed(PsaiSentenceBuffer(), String(PsaiProtocol.sentence("PSAIS,1.50,2.00")))
        assertEquals(listOf(listOf("PSAIS", "1.50", "2.00")), fields)
    }

    @Test(expected = IllegalArgumentException::class)
    fun sentenceRefusesDelimiterInBody() {
        PsaiProtocol.sentence("PSAIQ*H")
    }

    @Test
    fun bufferDropsBadChecksumLowercaseForeignIdAndRestartsOnDollar() {
        val buffer = PsaiSentenceBuffer()
        // Three rejects: checksum 00 is wrong, GPGGA has a right checksum but is not a PSAI id,
        // and a lower-case hex checksum is refused.
        assertEquals(emptyList<List<String>>(), feed(buffer, "\$PSAIQ,H*00\r\n"))
        assertEquals(emptyList<List<String>>(), feed(buffer, "\$GPGGA,1*" + checksum("GPGGA,1") + "\r\n"))
        assertEquals(emptyList<List<String>>(), feed(buffer, "\$PSAIQ,H*" + checksum("PSAIQ,H").lowercase() + "\r\n"))
        // a partial line is discarded by the next '$'
        assertEquals(listOf(listOf("PSAIQ", "H")), feed(buffer, "\$PSAI\$PSAIQ,H*" + checksum("PSAIQ,H") + "\r\n"))
    }

    @Test
    fun distanceIsMetresOrFeet() {
        // For metres 1500 becomes 1.50, for feet 1.5 / 0.3048 = 4.92, and null gives an empty
        // field.
        assertEquals("1.50", PsaiProtocol.distance(1500f, 0))
        assertEquals("4.92", PsaiProtocol.distance(1500f, 1))
        assertEquals("", PsaiProtocol.distance(null, 0))
    }

    /**
     * The same XOR as the code, padded to two upper-case hex digits.
     */
    private fun checksum(body: String) =
        body.fold(0) { acc, c -> acc xor c.code }.toString(16).uppercase().padStart(2, '0')
}
