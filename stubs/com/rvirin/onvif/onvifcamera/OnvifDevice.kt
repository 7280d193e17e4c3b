// Stand-in for the ONVIF client com.rvirin.onvif (served by no registry here): the calls RtspUrlTool makes, as SOAP over HTTP.
package com.rvirin.onvif.onvifcamera

import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.concurrent.thread

lateinit var currentDevice: OnvifDevice

interface OnvifListener {
    fun requestPerformed(response: OnvifResponse)
}

class OnvifRequest(val type: Type) {
    enum class Type { GetServices, GetDeviceInformation, GetProfiles, GetStreamURI }
}

class OnvifResponse(val request: OnvifRequest) {
    var success = false
    var error: String? = null
    /** The reply's fields, one "Name: value" a line. */
    var parsingUIMessage = ""
}

class MediaProfile(val name: String, val token: String)

/** A camera at [ipAddress] ("host:port"). Each request runs on its own thread and reports to [listener]. */
class OnvifDevice(val ipAddress: String, val username: String, val password: String) {
    var listener: OnvifListener? = null
    var mediaProfiles: List<MediaProfile> = emptyList()
    var rtspURI: String? = null
    private val deviceUrl = "http://$ipAddress/onvif/device_service"
    private var mediaUrl = "http://$ipAddress/onvif/media_service"

    fun getServices() = perform(OnvifRequest.Type.GetServices, deviceUrl,
        "<GetServices xmlns=\"http://www.onvif.org/ver10/device/wsdl\"><IncludeCapability>false</IncludeCapability></GetServices>") { body ->
        Regex("<(?:\\w+:)?Service>(.*?)</(?:\\w+:)?Service>", RegexOption.DOT_MATCHES_ALL).findAll(body)
            .map { it.groupValues[1] }
            .firstOrNull { field(it, "Namespace") == "http://www.onvif.org/ver10/media/wsdl" }
            ?.let { field(it, "XAddr") }?.let { mediaUrl = it }
        "Media: $mediaUrl"
    }

    fun getDeviceInformation() = perform(OnvifRequest.Type.GetDeviceInformation, deviceUrl,
        "<GetDeviceInformation xmlns=\"http://www.onvif.org/ver10/device/wsdl\"/>") { body ->
        listOf("Manufacturer", "Model", "FirmwareVersion", "SerialNumber")
            .joinToString("\n") { "$it: ${field(body, it).orEmpty()}" }
    }

    fun getProfiles() = perform(OnvifRequest.Type.GetProfiles, mediaUrl,
        "<GetProfiles xmlns=\"http://www.onvif.org/ver10/media/wsdl\"/>") { body ->
        mediaProfiles = Regex("<(?:\\w+:)?Profiles[^>]*token=\"([^\"]*)\"[^>]*>(.*?)</(?:\\w+:)?Profiles>", RegexOption.DOT_MATCHES_ALL)
            .findAll(body).map { MediaProfile(field(it.groupValues[2], "Name").orEmpty(), it.groupValues[1]) }.toList()
        mediaProfiles.joinToString("\n") { "Profile: ${it.name}" }
    }

    fun getStreamURI() = perform(OnvifRequest.Type.GetStreamURI, mediaUrl,
        "<GetStreamUri xmlns=\"http://www.onvif.org/ver10/media/wsdl\"><StreamSetup>" +
            "<Stream xmlns=\"http://www.onvif.org/ver10/schema\">RTP-Unicast</Stream>" +
            "<Transport xmlns=\"http://www.onvif.org/ver10/schema\"><Protocol>RTSP</Protocol></Transport>" +
            "</StreamSetup><ProfileToken>${mediaProfiles.firstOrNull()?.token.orEmpty()}</ProfileToken></GetStreamUri>") { body ->
        rtspURI = field(body, "Uri")?.replace("&amp;", "&")
        "RTSP: $rtspURI"
    }

    private fun perform(type: OnvifRequest.Type, url: String, request: String, parse: (String) -> String) {
        thread(name = "onvif-$type") {
            val response = OnvifResponse(OnvifRequest(type))
            try {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = 3000
                conn.readTimeout = 3000
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8")
                conn.outputStream.use { it.write(envelope(request).toByteArray(Charsets.UTF_8)) }
                if (conn.responseCode in 200..299) {
                    response.parsingUIMessage = parse(conn.inputStream.use { it.bufferedReader().readText() })
                    response.success = true
                } else {
                    response.error = "HTTP ${conn.responseCode}"
                }
                conn.disconnect()
            } catch (e: Exception) {
                response.error = e.toString()
            }
            // This stub calls the listener on its own worker thread, unlike the library, which
            // runs each request as an AsyncTask and calls the listener from onPostExecute on the
            // main thread. A listener that updates views must therefore post that work to the main
            // thread itself.
            listener?.requestPerformed(response)
        }
    }

    /** The SOAP envelope with a WS-Security UsernameToken (password digest). */
    private fun envelope(body: String): String {
        val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val created = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
        val digest = MessageDigest.getInstance("SHA-1")
            .digest(nonce + created.toByteArray() + password.toByteArray())
        return "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Header>" +
            "<Security xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">" +
            "<UsernameToken><Username>$username</Username>" +
            "<Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\">" +
            b64(digest) + "</Password><Nonce>" + b64(nonce) + "</Nonce>" +
            "<Created xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">$created</Created>" +
            "</UsernameToken></Security></s:Header><s:Body>$body</s:Body></s:Envelope>"
    }

    private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

    private fun field(xml: String, tag: String): String? =
        Regex("<(?:\\w+:)?$tag(?:\\s[^>]*)?>(.*?)</(?:\\w+:)?$tag>", RegexOption.DOT_MATCHES_ALL).find(xml)?.groupValues?.get(1)?.trim()
}
