/*
 * Holds what every front-camera back-end shares. Each subclass implements the abstract controls
 * and sends its HTTP requests through one HttpHelper. Every request carries a Basic Authorization
 * header. The address and the account are read from the current settings through Koin on each
 * access, so a change of settings reaches the next request without rebuilding the back-end. The
 * open members give -1 or 0 unless a subclass overrides them, and FrontCameraUtil hands those
 * values to its callers unchanged.
 */
package com.alratia.cctvsdk

import android.util.Base64
import com.garnelio.robot.cctv.data.local.ConfigManager
import com.garnelio.robot.cctv.data.model.AppConfig
import java.io.IOException
import org.koin.java.KoinJavaComponent

/** The settings the cameras are reached with (address, account, type). */
internal fun cameraConfig(): AppConfig =
    KoinJavaComponent.get<ConfigManager>(ConfigManager::class.java).currConfig

/**
 * One front-camera back-end. States: 0 stop, 1 and 2 the two directions.
 */
abstract class CameraBase {
    protected val httpHelper = HttpHelper()

    /** The camera address from the settings. */
    protected val ip: String get() = cameraConfig().cameraIp

    abstract fun zoomControl(state: Int): Int
    abstract fun focuseControl(state: Int): Int
    /**
     * Stays -1 in back-ends that do not override it. GamepadManager asks for it one second after
     * the PTZ head stops, when that setting is on.
     */
    open fun focusOnePushTrigger(): Int = -1
    abstract fun setOsd(osdInfoList: List<OsdInfo>, timeOsd: OsdInfo?)
    abstract fun setFocuseModel(isAuto: Boolean)
    abstract fun setWhiteBalance(mode: Int, blue: Int, red: Int)
    abstract fun setExposureModel(mode: Int, aperture: Int, shutterSpeed: Int, gain: Int)
    abstract fun getZoomRation(): String
    abstract fun getCameraConfig(configInfo: CameraConfigInfo): Int
    open fun getMaxDigitalZoom(): Int = 0
    open fun getMaxZoom(): Int = 0
    open fun setDigitalZoom(enable: Boolean): Int = -1
    abstract fun release()

    /**
     * The reply is dropped. So is any failure, which HttpHelper.sendRequest turns into null.
     */
    protected fun httpRequest(url: String) {
        httpHelper.sendRequest(url, createBasicAuthHeaderMap())
    }

    protected fun httpGet(url: String): String? = httpHelper.sendRequest(url, createBasicAuthHeaderMap())

    /**
     * Unlike the GET helpers, a network or encoding failure reaches the caller here, because
     * sendRequestByPost catches nothing.
     */
    @Throws(IOException::class)
    protected fun httpPost(url: String, form: Map<String, String>) {
        httpHelper.sendRequestByPost(url, createBasicAuthHeaderMap(), form)
    }

    /**
     * The header is built from the current settings on each call. For example, account a and
     * password b give "Basic YTpi". NO_WRAP keeps the Base64 on one line, as a header needs.
     */
    protected fun createBasicAuthHeaderMap(): Map<String, String> {
        val config = cameraConfig()
        val token = "${config.cameraAccount}:${config.cameraPassword}".toByteArray(Charsets.UTF_8)
        return mapOf("Authorization" to "Basic " + Base64.encodeToString(token, Base64.NO_WRAP))
    }
}
