/*
 * Strips quotes from raw SSIDs and calls the callback only when a real, non-empty name differs
 * from the last; clear() lets the same name fire again.
 */
package com.garnelio.robot.pipecrawler.utils

class WifiSsidTracker(private val onSsidChanged: (String) -> Unit) {
    private var lastSsid: String? = null

    fun observe(rawSsid: String?) {
        val ssid = rawSsid?.removeSurrounding("\"")
        if (ssid.isNullOrEmpty() || ssid.contains("unknown ssid", true) || ssid == lastSsid) return
        lastSsid = ssid
        onSsidChanged(ssid)
    }

    fun clear() { lastSsid = null }
}
