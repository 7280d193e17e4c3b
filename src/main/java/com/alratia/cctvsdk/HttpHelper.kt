/*
 * Performs blocking HTTP requests for the camera code through one private send. send sets 3-second
 * connect and read timeouts, writes an optional UTF-8 body and reads the reply as text. The GET
 * helper and the JSON POST helper turn any exception into null. The form POST lets exceptions
 * through. A status outside 2xx gives null in all three.
 */
package com.alratia.cctvsdk

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Blocking HTTP calls to the camera. A failed call gives null, except sendRequestByPost, which
 * throws.
 */
class HttpHelper {

    fun postJsonViaHttpURLConnection(url: String, json: String): String? = try {
        send(url, "POST", mapOf("Content-Type" to "application/json"), json)
    } catch (e: Exception) {
        null
    }

    fun sendRequest(url: String, headers: Map<String, String>): String? = try {
        send(url, "GET", headers, null)
    } catch (e: Exception) {
        null
    }

    /**
     * Keys and values are URL-encoded and joined with &, so a = "x y" and b = "1" become
     * a=x+y&b=1. The form Content-Type replaces a caller's "Content-Type" entry, because the
     * right-hand side of a map plus wins.
     */
    fun sendRequestByPost(url: String, headers: Map<String, String>, form: Map<String, String>): String? {
        val body = form.entries.joinToString("&") { (k, v) ->
            URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8")
        }
        return send(url, "POST", headers + ("Content-Type" to "application/x-www-form-urlencoded"), body)
    }

    private fun send(url: String, method: String, headers: Map<String, String>, body: String?): String? {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 3000
            conn.readTimeout = 3000
            headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            if (body != null) {
                conn.doOutput = true
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            // Error statuses return null before inputStream is touched, since for 4xx and 5xx
            // replies inputStream would throw.
            if (conn.responseCode !in 200..299) return null
            return conn.inputStream.use { it.bufferedReader().readText() }
        } finally {
            conn.disconnect()
        }
    }
}
