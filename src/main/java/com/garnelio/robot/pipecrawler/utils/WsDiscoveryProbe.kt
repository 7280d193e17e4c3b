/*
 * Sends one SOAP Probe by unicast UDP to the given address, waits for a single reply datagram and
 * takes the port from the first service address in it. Nothing is retried or cached, and each call
 * opens its own socket. Every failure, whether a bad host name, a timeout or a malformed address,
 * ends as a logged warning and a null result.
 */
package com.garnelio.robot.pipecrawler.utils

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.URI
import java.util.UUID

/**
 * WS-Discovery probe sent straight to one camera (UDP 3702); the ONVIF port is read from the
 * XAddrs of its ProbeMatch.
 */
object WsDiscoveryProbe {
    private const val PORT = 3702
    /**
     * Receive blocks for at most this long; after that a SocketTimeoutException reaches the catch
     * and the result is null.
     */
    private const val TIMEOUT_MS = 2000

    /** The port of the first XAddr in the reply (80 when the address names none), or null with no reply. */
    fun discoverOnvifPort(ip: String): Int? {
        val probe = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
            "<e:Envelope xmlns:e=\"http://www.w3.org/2003/05/soap-envelope\" " +
            "xmlns:w=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" " +
            "xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\" " +
            "xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\"><e:Header>" +
            "<w:MessageID>uuid:${UUID.randomUUID()}</w:MessageID>" +
            "<w:To>urn:schemas-xmlsoap-org:ws:2005:04:discovery</w:To>" +
            "<w:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</w:Action>" +
            "</e:Header><e:Body><d:Probe><d:Types>dn:NetworkVideoTransmitter</d:Types></d:Probe></e:Body></e:Envelope>"
        return try {
            DatagramSocket().use { socket ->
                socket.soTimeout = TIMEOUT_MS
                val bytes = probe.toByteArray(Charsets.UTF_8)
                socket.send(DatagramPacket(bytes, bytes.size, InetAddress.getByName(ip), PORT))
                val buffer = ByteArray(8192)
                val packet = DatagramPacket(buffer, buffer.size)
                socket.receive(packet)
                val reply = String(packet.data, 0, packet.length, Charsets.UTF_8)
                // Takes the first XAddrs element, with any namespace prefix or none, across line
                // breaks. If there is none, return null leaves the whole function, and use still
                // closes the socket.
                val xAddrs = Regex("<(?:\\w+:)?XAddrs>(.*?)</(?:\\w+:)?XAddrs>", RegexOption.DOT_MATCHES_ALL)
                    .find(reply)?.groupValues?.get(1)?.trim() ?: return null
                val uri = URI(xAddrs.split(Regex("\\s+")).first())
                if (uri.port == -1) 80 else uri.port
            }
        } catch (e: Exception) {
            LogPlus.w("WS-Discovery ${e.message}")
            null
        }
    }
}
