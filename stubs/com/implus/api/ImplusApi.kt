// Stand-in for the Implus board SDK (a vendor native library on no registry): this host has no such board,
// so NativeLib.load finds no manager and returns null, and Calnetec takes its own "Cannot load manager" path.
package com.implus.api

import android.content.Context
import android.graphics.Bitmap
import java.io.InputStream
import java.io.OutputStream

object NativeLib {
    @JvmStatic
    fun load(context: Context, name: String?): ImplusApi? = null
}

interface ImplusApi {
    fun getApiVersion(): String
    fun getSystemVersion(): String
    fun getKernelVersion(): String
    fun getEthEnable(): Boolean
    fun setEthEnable(enable: Boolean)
    fun getEthMac(): String
    fun getEthAddrInfo(): AddrInfo?
    fun setEthIpAddress(ip: String, mask: String, gw: String, dns: String, dns2: String?)
    fun setEthDhcpMode()
    fun getMobileAddrInfo(): AddrInfo?
    fun getInternalStoragePath(): String
    fun getStorageCardPath(): String
    fun getUsbStoragePath(): String
    fun getSystemMemory(): Long
    fun setLcdBackLight(on: Boolean)
    fun setSystemTime(millis: Long)
    fun gpioEnable(bit: Int): Boolean
    fun setGpioInputMode(bit: Int)
    fun setGpioOutputMode(bit: Int)
    fun getGpioValue(bit: Int): Int
    fun setGpioValue(bit: Int, value: Int)
    fun openSerialPort(device: String, baudRate: Int, dataBits: Int, parity: Int, stopBits: Int, flags: Int): SerialPort?
    fun watchDogEnable(): Boolean
    fun watchDogDisable(): Boolean
    fun watchDogFeed(): Boolean
    fun screenCapture(): Bitmap?
    fun screenCapture(path: String)
    fun getDisplayDensity(): Int
    fun setDisplayDensity(density: Int)
    fun showNavigationBar()
    fun hideNavigationBar()
    fun statusbarSlideShow(auto: Boolean)
    fun statusbarMaxIdle(maxIdle: Int)
    fun installApplication(pkg: String)
    fun uninstallApplication(pkg: String, keepData: Boolean)
    fun updateSystem(path: String)
    fun hardShutdown()
    fun softReboot()
    fun hardReboot()
    fun alarmPoweron(minutes: Int)
    fun suExec(cmd: String)
    fun getHdmiinStatus(): Int
    fun getHdmiinResolution(): Int
}

class AddrInfo(val ipMode: Int, val ipAddress: String?, val netmask: String?, val gateway: String?, val dns1: String?)

class SerialPort(val inputStream: InputStream?, val outputStream: OutputStream?) {
    companion object {
        @JvmStatic
        fun close(port: SerialPort): Boolean {
            port.inputStream?.close()
            port.outputStream?.close()
            return true
        }
    }
}
