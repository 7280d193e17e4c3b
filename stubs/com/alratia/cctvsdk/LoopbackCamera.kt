// Stand-in for the crawler's front camera (a device): serves its HTTP, JSON-RPC, WS-Discovery, ONVIF and RTSP ports on a loopback address of its own.
package com.alratia.cctvsdk

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import kotlin.concurrent.thread
import kotlin.random.Random
import org.json.JSONObject

/**
 * A front camera on a loopback address of its own (127.x.y.z, the real ports): the Hh HTTP
 * forms and cgi, the Hy JSON-RPC API, WS-Discovery, ONVIF and the RTSP port the player links to. It
 * keeps what it is set to.
 */
class LoopbackCamera(val password: String = "pw") : AutoCloseable {
    val ip = "127.${Random.nextInt(1, 255)}.${Random.nextInt(1, 255)}.${Random.nextInt(2, 255)}"
    val onvifPort = 8899
    val serial = "SN-${Random.nextInt(100000)}"
    val model = "LB-CAM-${Random.nextInt(100)}"

    // Hh state: cgi groups, the last PTZ command, OSD form, presets
    val hhGroups = mutableMapOf(
        "ExposureInfo" to mutableMapOf("ExposureMode" to "0", "AGCManual" to "1", "ShutterManual" to "25"),
        "BasicInfo" to mutableMapOf("WBMode" to "0", "WBRGain" to "128", "WBBGain" to "128"),
    )
    val hhPtzCommands = mutableListOf<Int>()
    val hhOsd = mutableMapOf<String, String>()
    val hhPresets = mutableSetOf<Int>()

    // Hy state
    val session = Random.nextInt(1000, 99999).toString()
    var hyVideoIn = JSONObject(
        """{"scene":"roadway",
        "auto":{"exposure":{"mode":"auto","gain":0,"iris":0,"shutter":"1/25"},"whiteBalance":{"mode":"auto","custom":{"rgb":[50,50,50]}},"focus":{"mode":"auto","ratioLimit":10}},
        "roadway":{"exposure":{"mode":"auto","gain":0,"iris":0,"shutter":"1/25"},"whiteBalance":{"mode":"auto","custom":{"rgb":[50,50,50]}},
        "focus":{"alg":"classical","initializeLens":1,"minFocusLength":"10cm","mode":"auto","ratioLimit":10,"ratioShow":0,"sensitivity":"middle"}}}"""
    )
    var hyOsd = JSONObject()
    var hyPtzOsd = JSONObject("""{"zoomOsd":{"enable":true,"mode":"open"}}""")
    var hyZoomRation = 100
    var hyFocus = 500
    var hyOneKeyFocus = 0
    var streamUriAnswers = 0

    private val http = HttpServer.create(InetSocketAddress(ip, 80), 0)
    private val onvif = HttpServer.create(InetSocketAddress(ip, onvifPort), 0)
    private val udp = DatagramSocket(InetSocketAddress(ip, 3702))
    private val rtsp = ServerSocket(554, 50, InetAddress.getByName(ip))
    private val streams = mutableListOf<Socket>()

    init {
        http.createContext("/") { ex -> reply(ex, synchronized(this) { handleHttp(ex) }) }
        onvif.createContext("/") { ex -> reply(ex, synchronized(this) { handleOnvif(ex) }) }
        http.start()
        onvif.start()
        // Accepted RTSP links are only held open, never read or answered, unlike an RTSP server,
        // which replies to requests such as OPTIONS and DESCRIBE.
        thread(isDaemon = true, name = "loopback-rtsp") {
            while (!rtsp.isClosed) {
                val link = try { rtsp.accept() } catch (e: Exception) { break }
                synchronized(streams) { streams += link }
            }
        }
        thread(isDaemon = true, name = "loopback-ws-discovery") {
            val buf = ByteArray(8192)
            while (!udp.isClosed) {
                val packet = DatagramPacket(buf, buf.size)
                try { udp.receive(packet) } catch (e: Exception) { break }
                val probe = String(packet.data, 0, packet.length)
                // Any datagram containing the text Probe gets an answer here, whatever types or
                // scopes it asks for; a WS-Discovery device answers only probes that match it.
                if (!probe.contains("Probe")) continue
                // The answer carries only XAddrs, without the SOAP header (MessageID, RelatesTo)
                // and the endpoint reference that a WS-Discovery ProbeMatch has.
                val match = "<e:Envelope xmlns:e=\"http://www.w3.org/2003/05/soap-envelope\" " +
                    "xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\"><e:Body><d:ProbeMatches><d:ProbeMatch>" +
                    "<d:XAddrs>http://$ip:$onvifPort/onvif/device_service</d:XAddrs></d:ProbeMatch></d:ProbeMatches></e:Body></e:Envelope>"
                val bytes = match.toByteArray()
                udp.send(DatagramPacket(bytes, bytes.size, packet.socketAddress))
            }
        }
    }

    private fun reply(ex: HttpExchange, answer: Pair<Int, String>) {
        val bytes = answer.second.toByteArray()
        ex.sendResponseHeaders(answer.first, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    private fun form(text: String?): Map<String, String> = text.orEmpty().split("&").filter { "=" in it }
        .associate { it.substringBefore("=").let { k -> URLDecoder.decode(k, "UTF-8") } to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun handleHttp(ex: HttpExchange): Pair<Int, String> {
        val path = ex.requestURI.path
        val query = form(ex.requestURI.rawQuery)
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        return when (path) {
            "/form/setPTZCfg" -> { hhPtzCommands += query.getValue("command").toInt(); 200 to "" }
            "/form/OSDSet" -> { hhOsd.putAll(form(body)); 200 to "" }
            "/form/presetSet" -> {
                val f = form(body)
                val num = f.getValue("presetNum").toInt()
                if (f["existFlag"] == "1") hhPresets += num else hhPresets -= num
                200 to ""
            }
            "/form/CameraSet" -> {
                val f = form(body)
                hhGroups.getValue("BasicInfo").apply {
                    this["WBMode"] = f.getValue("WBMode_Select")
                    this["WBRGain"] = f.getValue("WhiteBalanceRedGain")
                    this["WBBGain"] = f.getValue("WhiteBalanceBlueGain")
                }
                200 to ""
            }
            "/cgi/camera_set" -> {
                hhGroups.getValue(query.getValue("Group")).putAll(query - "Channel" - "Group")
                200 to ""
            }
            "/cgi/camera_get" -> {
                val group = hhGroups[query["Group"]] ?: return 404 to ""
                200 to group.entries.joinToString("", "<${query["Group"]}>", "</${query["Group"]}>") { (k, v) -> "<$k><int>$v</int></$k>" }
            }
            "/SDK/UNIV_API" -> 200 to hyRpc(JSONObject(body)).toString()
            else -> 404 to ""
        }
    }

    private fun hyRpc(request: JSONObject): JSONObject {
        val call = request.getJSONObject("call")
        val method = call.getString("service") + "." + call.getString("method")
        val params = request.optJSONObject("params") ?: JSONObject()
        if (method != "rpc.login" && request.optString("session") != session) {
            return JSONObject().put("result", false).put("error", JSONObject().put("code", 287637505))
        }
        val ok = JSONObject().put("id", request.optInt("id")).put("session", session.toLong()).put("result", true)
        when (method) {
            "rpc.login" -> return ok.put("params", JSONObject().put("session", session.toLong()))
            "rpc.keepAlive" -> {}
            "videoIn.getConfig" -> ok.put("params", JSONObject().put("table", JSONObject(hyVideoIn.toString())))
            "videoIn.setConfig" -> merge(hyVideoIn, params.getJSONObject("table"))
            "videoEnc.setOSDConfig" -> hyOsd = params.getJSONObject("table")
            "ptz.getPtzOsdConfig" -> ok.put("params", JSONObject(hyPtzOsd.toString()))
            "ptz.setPtzOsdConfig" -> merge(hyPtzOsd, params.getJSONObject("table"))
            "ptz.getLensZoomRation" -> ok.put("params", JSONObject().put("zoomRation", hyZoomRation))
            "ptz.setLensZoomRation" -> hyZoomRation = (params.getDouble("zoomRation") * 100).toInt()
            "ptz.setOneKeyFocus" -> hyOneKeyFocus++
            "ptz.setPTZCmd" -> {
                params.optJSONObject("continuousZoomSpace")?.let {
                    hyZoomRation = (hyZoomRation + Integer.signum(it.getInt("z")) * 100).coerceIn(100, 1000)
                }
                params.optJSONObject("focusCtrl")?.let {
                    hyFocus = (hyFocus + Integer.signum(it.getInt("focus")) * 10).coerceIn(0, 1000)
                }
            }
            else -> return JSONObject().put("result", false).put("error", "unknown method $method")
        }
        return ok
    }

    private fun merge(into: JSONObject, from: JSONObject) {
        for (key in from.keys()) {
            val value = from.get(key)
            val existing = into.optJSONObject(key)
            if (value is JSONObject && existing != null) merge(existing, value) else into.put(key, value)
        }
    }

    private fun tag(xml: String, name: String) =
        Regex("<(?:\\w+:)?$name(?:\\s[^>]*)?>(.*?)</(?:\\w+:)?$name>", RegexOption.DOT_MATCHES_ALL).find(xml)?.groupValues?.get(1)

    private fun handleOnvif(ex: HttpExchange): Pair<Int, String> {
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        // WS-Security digest check: SHA-1(nonce + created + password)
        val nonce = Base64.getDecoder().decode(tag(body, "Nonce") ?: return 400 to "")
        val created = tag(body, "Created") ?: return 400 to ""
        val digest = MessageDigest.getInstance("SHA-1").digest(nonce + created.toByteArray() + password.toByteArray())
        // Only the digest is checked here: the Username is ignored and Created is not compared
        // with the clock, which WS-Security UsernameToken checks allow for.
        if (tag(body, "Password") != Base64.getEncoder().encodeToString(digest)) return 401 to ""
        // Requests are told apart by a substring of the body, not by the SOAP Body element. A
        // request that is not matched, or that gives another profile token, gets an empty 400 here
        // rather than the SOAP Fault an ONVIF device sends.
        val answer = when {
            "GetServices" in body -> "<tds:GetServicesResponse><tds:Service><tds:Namespace>http://www.onvif.org/ver10/media/wsdl</tds:Namespace>" +
                "<tds:XAddr>http://$ip:$onvifPort/onvif/media_service</tds:XAddr></tds:Service></tds:GetServicesResponse>"
            "GetDeviceInformation" in body -> "<tds:GetDeviceInformationResponse><tds:Manufacturer>Loopback</tds:Manufacturer>" +
                "<tds:Model>$model</tds:Model><tds:FirmwareVersion>1.0</tds:FirmwareVersion>" +
                "<tds:SerialNumber>$serial</tds:SerialNumber></tds:GetDeviceInformationResponse>"
            "GetProfiles" in body -> "<trt:GetProfilesResponse><trt:Profiles token=\"main\"><tt:Name>mainStream</tt:Name></trt:Profiles></trt:GetProfilesResponse>"
            "GetStreamUri" in body && tag(body, "ProfileToken") == "main" ->
                "<trt:GetStreamUriResponse><trt:MediaUri><tt:Uri>rtsp://$ip:554/main?a=1&amp;b=2</tt:Uri></trt:MediaUri></trt:GetStreamUriResponse>"
                    .also { streamUriAnswers++ }
            else -> return 400 to ""
        }
        return 200 to "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\" " +
            "xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\" xmlns:tt=\"http://www.onvif.org/ver10/schema\"><s:Body>$answer</s:Body></s:Envelope>"
    }

    /** Drops the streams being played, as a camera losing its encoder does; new links are taken. */
    fun dropStreams() = synchronized(streams) {
        streams.forEach { it.close() }
        streams.clear()
    }

    override fun close() {
        rtsp.close()
        dropStreams()
        http.stop(0)
        onvif.stop(0)
        udp.close()
    }
}
