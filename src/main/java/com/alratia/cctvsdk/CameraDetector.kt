/*
 * Identifies a network camera's model name from its IP address. The public entry posts an ONVIF
 * GetDeviceInformation SOAP request to four ports in turn and takes the first model-like element,
 * trying a regex before a DOM parse. Other probes read a Model field from HTTP status pages or the
 * Server header of an RTSP OPTIONS reply. Every network helper catches its exceptions and returns
 * null, so failures, timeouts and non-2xx replies all surface as null.
 */
package com.alratia.cctvsdk

import android.util.Log

import java.io.StringReader
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL

import javax.xml.parsers.DocumentBuilderFactory

import kotlin.text.Charsets
import kotlin.text.Regex
import kotlin.text.RegexOption

import org.w3c.dom.NodeList
import org.xml.sax.InputSource

object CameraDetector {

    private const val TAG = "CameraDetector"
    /**
     * Limits apply per attempt. A host that accepts connections but never answers can hold each
     * ONVIF port for about 1500 + 1500 = 3000 ms, or about 12 s over four ports.
     */
    private const val HTTP_CONNECT_TIMEOUT_MS = 1500
    private const val HTTP_READ_TIMEOUT_MS = 1500
    private const val RTSP_CONNECT_TIMEOUT_MS = 800

    /**
     * Blocks on network I/O and returns the first model ONVIF reports, or null.
     */
    fun detectCameraModel(ip: String): String? {
        return detectViaOnvif(ip)
    }

    /** Quick HTTP-based identification via common status/config pages */
    private fun detectViaHttp(ip: String, port: Int = 80): String? {
        Log.d(TAG, "detectViaHttp: ")
        // Paths are tried in order, and a non-2xx reply, an error or a body without a Model field
        // moves on to the next.
        val common = listOf(
            "http://$ip:$port/cfg/Info_Log.js",
            "http://$ip:$port/config.cgi",
            "http://$ip:$port/status"
        )

        for (url in common) {
            try {
                val body = httpGet(url) ?: continue

                // Parse: Model: MODEL123
                val m = Regex("Model\\s*[:=]\\s*['\"]?(\\w+[-_\\w]*)['\"]?", RegexOption.IGNORE_CASE)
                    .find(body)
                // For a body containing Model: 'ABC-12' the group captures ABC-12 without the
                // quotes, and the first such page wins.
                if (m != null) {
                    return m.groupValues[1]
                }
            } catch (_: Exception) {
            }
        }
        return null
    }

    /** ONVIF GetDeviceInformation request against common ports */
    private fun detectViaOnvif(ip: String): String? {
        Log.d(TAG, "detectViaOnvif: ")
        val endpoints = listOf(
            "http://$ip:8080/onvif/device_service",
            "http://$ip:80/onvif/device_service",
            "http://$ip:8899/onvif/device_service",
            "http://$ip:8000/onvif/device_service"
        )

        for (ep in endpoints) {
            try {
                val body = """
                    <s:Envelope xmlns:s="http://www.w3.org/2003/05/soap-envelope">
                        <s:Body>
                            <GetDeviceInformation xmlns="http://www.onvif.org/ver10/device/wsdl"/>
                        </s:Body>
                    </s:Envelope>
                """.trimIndent()

                val resp = httpPost(ep, body, "application/soap+xml; charset=utf-8")
                if (resp.isNullOrEmpty()) {
                    continue
                }
                Log.d(TAG, "detectViaOnvif1: ")
                // Quick regex fallback (no XML parser)
                val match = Regex("<[^>]*[Mm]odel[^>]*>(.*?)</[^>]*[Mm]odel>",
                    RegexOption.DOT_MATCHES_ALL).find(resp)
                // The regex takes the first element whose tag contains Model or model, lazily up
                // to the next closing tag ending in model. An element tds:Model holding " IPC-1 "
                // gives IPC-1, and empty content is returned as an empty string.
                if (match != null) {
                    val modelName = match.groupValues[1].trim()
                    Log.d(TAG, "detectViaOnvif: match, $modelName")
                    return modelName
                }

                // Parse Model
                parseModelFromXml(resp)?.let { model ->
                    if (model.isNotEmpty()) return model
                }

            } catch (_: Exception) {}
        }
        return null
    }

    /**
     * Parses without namespace awareness, so names keep prefixes such as tds:Model. It then walks
     * all elements in document order and returns the trimmed text of the first whose lowercased
     * name contains model and whose text is non-empty. Parse errors give null.
     */
    private fun parseModelFromXml(xml: String): String? {
        try {
            Log.d(TAG, "detectViaOnvif2: ")
            val factory = DocumentBuilderFactory.newInstance().apply {
                isNamespaceAware = false
                isExpandEntityReferences = false
                // Applied before newDocumentBuilder, so the builder is created with doctype and
                // external entity handling switched off.
                disableUnsafeXmlFeatures(this)
            }

            val builder = factory.newDocumentBuilder()
            val doc = builder.parse(InputSource(StringReader(xml)))
            Log.d(TAG, "detectViaOnvif3: ")
            val nodes: NodeList = doc.getElementsByTagName("*")
            for (i in 0 until nodes.length) {
                val node = nodes.item(i)

                val name = node.nodeName.lowercase()
                Log.d(TAG, "detectViaOnvif: name = "+name)
                if (name.contains("model")) {
                    val value = node.textContent?.trim()
                    Log.d(TAG, "detectViaOnvif22: "+value)
                    if (!value.isNullOrEmpty()) return value
                }
            }
        } catch (_: Exception) {}

        return null
    }

    /** Disable doctype, external entity, DTD fetch safely */
    private fun disableUnsafeXmlFeatures(factory: DocumentBuilderFactory) {
        try { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) } catch (_: Exception) {}
        try { factory.setFeature("http://xml.org/sax/features/external-general-entities", false) } catch (_: Exception) {}
        try { factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false) } catch (_: Exception) {}
        try { factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) } catch (_: Exception) {}
    }

    /** RTSP OPTIONS request; reads the Server header of the reply */
    private fun detectViaRtsp(ip: String, port: Int = 554): String? {
        Log.d(TAG, "detectViaRtsp: ")
        // Sends a minimal OPTIONS request and reads one chunk of at most 1024 chars. A header
        // Server: Foo-RTSP 1.0 yields Foo-RTSP, because the capture stops at the space. Any error
        // or missing header gives null.
        return try {
            Socket().use { sock ->
                sock.connect(InetSocketAddress(ip, port), RTSP_CONNECT_TIMEOUT_MS)
                // The same 800 ms bounds the read, so a silent server ends in a caught timeout.
                sock.soTimeout = RTSP_CONNECT_TIMEOUT_MS

                val msg = "OPTIONS rtsp://$ip:$port/ RTSP/1.0\r\nCSeq: 1\r\n\r\n"
                sock.getOutputStream().write(msg.toByteArray(Charsets.UTF_8))
                sock.getOutputStream().flush()

                val buffer = CharArray(1024)
                val read = sock.getInputStream().bufferedReader(Charsets.UTF_8).read(buffer)
                val reply = if (read > 0) String(buffer, 0, read) else ""
                Log.d(TAG, "detectViaRtsp: "+reply)
                // Parse common headers
                val server = Regex("Server:\\s*([\\w\\-]+)", RegexOption.IGNORE_CASE).find(reply)
                server?.groupValues?.get(1)
            }
        } catch (_: Exception) {
            null
        }
    }

    /* ------------------------ HTTP UTILS ------------------------ */

    private fun httpGet(urlString: String): String? {
        // Held outside try so finally can disconnect even when the request throws after opening.
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(urlString).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = HTTP_CONNECT_TIMEOUT_MS
                readTimeout = HTTP_READ_TIMEOUT_MS
                useCaches = false
                // Redirects are not followed, so a 3xx status falls outside 200..299 and yields
                // null.
                instanceFollowRedirects = false
                setRequestProperty("Connection", "close")
            }
            val code = conn.responseCode
            if (code !in 200..299) return null
            conn.inputStream.use { inp -> inp.bufferedReader().readText() }
        } catch (_: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }

    private fun httpPost(urlString: String, body: String, contentType: String): String? {
        var conn: HttpURLConnection? = null
        return try {
            val url = URL(urlString)
            // Encoded once so the byte count can fix the streaming length, which sends a
            // Content-Length header rather than using chunked encoding.
            val bytes = body.toByteArray(Charsets.UTF_8)

            conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = HTTP_CONNECT_TIMEOUT_MS
                readTimeout = HTTP_READ_TIMEOUT_MS
                useCaches = false
                doInput = true
                doOutput = true
                instanceFollowRedirects = false
                setRequestProperty("Content-Type", contentType)
                setRequestProperty("Accept", "*/*")
                setRequestProperty("Connection", "close")
                setFixedLengthStreamingMode(bytes.size)
            }

            conn.outputStream.use { it.write(bytes); it.flush() }

            val code = conn.responseCode
            if (code !in 200..299) return null

            conn.inputStream.use { it.bufferedReader().readText() }
        } catch (_: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }
}
