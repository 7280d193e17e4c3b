/*
 * Finds the front camera's RTSP address and ONVIF identity and saves them into the shared config.
 * obtainRtsp runs one job on an IO scope. It reads the camera IP, looks up the ONVIF port, and
 * then repeats a reachability check once a second until FrontCameraUtil reports a non-empty RTSP
 * address. Only after that does it call onvifEvent. onvifEvent sets the global currentDevice and a
 * listener that chains GetServices, GetDeviceInformation, GetProfiles and GetStreamURI, writing
 * serial, model and stream URI to the config as each step answers. onvifPort is written by
 * obtainRtsp before onvifEvent reads it.
 */
package com.garnelio.robot.pipecrawler.utils

import android.content.Context
import android.net.ConnectivityManager
import com.blankj.utilcode.util.NetworkUtils
import com.alratia.cctvsdk.FrontCameraUtil
import com.garnelio.robot.cctv.data.local.ConfigManager
import com.garnelio.robot.pipecrawler.base.GarnelioApp
import com.rvirin.onvif.onvifcamera.OnvifDevice
import com.rvirin.onvif.onvifcamera.OnvifListener
import com.rvirin.onvif.onvifcamera.OnvifRequest
import com.rvirin.onvif.onvifcamera.OnvifResponse
import com.rvirin.onvif.onvifcamera.currentDevice
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.retry

class RtspUrlTool(
    private val configManager: ConfigManager) {

    /**
     * SupervisorJob keeps the scope usable when one launched coroutine, such as a config update,
     * fails.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    var job: Job? = null
    /**
     * Replaced on every obtainRtsp run before onvifEvent builds the device address from it.
     */
    private var onvifPort: Int =80

    fun obtainRtsp() {
        // At most one discovery job runs at a time; calls made while it is active are dropped.
        if (job?.isActive == true) return // 如果已经有请求在运行了，根本不启动新协程，直接忽略
        job = scope.launch {
            val cameraIp = configManager.configFlow.first().cameraIp

            // A null discovery result falls back to port 80.
            val discoveredIp = WsDiscoveryProbe.discoverOnvifPort(cameraIp) ?: 80
            // 更新 ONVIF 端口
            onvifPort = discoveredIp
            flow{
                // The 5000 ms limit bounds ping plus the 2 s socket attempt; on timeout
                // withTimeoutOrNull gives null, which becomes false.
                val isAvailable = withTimeoutOrNull(5000.milliseconds) {
                    //ping
                    NetworkUtils.isAvailableByPing(cameraIp) ||
                            //RTSP端口检查
                            isDeviceReachable(cameraIp)
                } ?: false

                emit(isAvailable)
            }.onEach {
                val rtsp = FrontCameraUtil.getInstance().getFrontCameraRtspAddr()
                // check throws IllegalStateException while the address is null or empty. retry
                // then runs the reachability block again, so only a non-empty address lets the
                // flow pass; the reachability result itself is only logged.
                check(rtsp.isNullOrEmpty().not())// 抛异常让下方 retry 捕获
            }.retry(retries = Long.MAX_VALUE) {
                delay(1000.milliseconds) // 延迟后会自动回到区块顶部，继续执行 emit
                true
            }.onEach {
                LogPlus.e("ping前视摄像头是否成功==${it}")
                // Runs once, because the flow emits a single value per successful pass.
                onvifEvent()
            }
               .flowOn(Dispatchers.IO)
                .catch {
                    LogPlus.e(it.message)
                }
               .collect()
        }

    }

    /**
     * callBack is only invoked, with false, after a stream URI arrives; obtainRtsp passes none.
     */
    private suspend fun onvifEvent(callBack: ((Boolean)->Unit)?=null){
        val config = configManager.configFlow.first()
        currentDevice = OnvifDevice("${config.cameraIp}:${onvifPort}", config.cameraAccount, config.cameraPassword)


        currentDevice.listener = object : OnvifListener {
            override fun requestPerformed(response: OnvifResponse) {
                // A failed request at any step ends the chain. The FrontCameraUtil address is
                // stored instead, and cameraSerial is cleared to an empty string.
                if (!response.success) {
                    LogPlus.e(
                        "ERROR",
                        "ping,request failed: ${response.request.type} \n Response: ${response.error}"
                    )

                    scope.launch {
                        val rtspUrl = FrontCameraUtil.getInstance().getFrontCameraRtspAddr()
                        if (rtspUrl != null) {
                            LogPlus.w("ping rtsp==${rtspUrl}")

                            configManager.updateConfig {
                                this.copy(
                                    frontRtsp = rtspUrl,
                                    cameraSerial = "",
                                    cameraType = FrontCameraUtil.getInstance().getCameraType()
                                )
                            }
                        }
                    }

                    return
                }
                // Each successful reply starts the next request, so the steps run strictly in this
                // order.
                when (response.request.type) {
                    OnvifRequest.Type.GetServices -> {
                        currentDevice.getDeviceInformation()
                    }

                    OnvifRequest.Type.GetDeviceInformation -> {
                        // 提取原始序列号字符串
                        val rawSerial = response.parsingUIMessage.substringAfter("SerialNumber: ").replace(
                            Regex("[\\r\\n]+"),
                            ""
                        )
                        LogPlus.e("ONVIF===>${rawSerial}")
                        // Unlike the serial, the model stops at the first newline and is trimmed.
                        val rawModel = response.parsingUIMessage.substringAfter("Model: ").substringBefore("\n").trim()
                        LogPlus.e("ping ONVIF 识别 -> 型号: $rawModel, 序列号: $rawSerial")
                        scope.launch {
                            configManager.updateConfig {
                                this.copy(
                                    cameraSerial = rawSerial,
                                    cameraModel = rawModel
                                )
                            }
                        }

                        // The next request is sent without waiting for the launched config update
                        // to finish.
                        currentDevice.getProfiles()



                    }

                    OnvifRequest.Type.GetProfiles -> {
                        // Get media profiles
                        currentDevice.mediaProfiles.also { profiles ->
                            if (profiles.isNotEmpty()) {
                                // Index 0 is read only after the emptiness check.
                                LogPlus.w("ping ${profiles.size} profiles retrieved 😎==${currentDevice.mediaProfiles[0].name}")
                            }
                        }
                        currentDevice.getStreamURI()
                    }

                    OnvifRequest.Type.GetStreamURI -> {
                        // A null rtspURI ends the chain without any config change or callback.
                        currentDevice.rtspURI?.also {
                            scope.launch {
                                LogPlus.e("ping rtsp==${it},,,,\n${FrontCameraUtil.getInstance().getFrontCameraRtspAddr()}")

                                configManager.updateConfig { _ ->
                                    this.copy(frontRtsp = it,   cameraType = FrontCameraUtil.getInstance().getCameraType())
                                }
                            }
                            callBack?.invoke(false)
                        }
                    }
                }
            }
        }
        // Starts the chain; the listener must already be set so that the first reply is handled.
        currentDevice.getServices()

    }






    /**
     * 检查设备是否在线（原始 Socket 连接法）
     * @param ip 局域网 IP 地址
     * @param port 摄像头的 RTSP 端口，默认为 554
     */
    fun isDeviceReachable(ip: String, port: Int = 554): Boolean {
        var socket: Socket? = null
        return try {
            // 1. 使用进程当前绑定的网络创建 Socket，未绑定网络时不创建
            val connectivityManager = GarnelioApp.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Null when the process is not bound to a network; then no socket is created and the
            // method returns false without connecting.
            val network = connectivityManager.boundNetworkForProcess
            socket = network?.socketFactory?.createSocket()

            // 2. 将 Socket 连接到摄像头的 IP 和端口
            // 设置超时时间为 2000ms (2秒)，如果 2 秒连不上 RTSP 端口，大概率就是离线了
            socket?.connect(InetSocketAddress(ip, port), 2000)
            socket?.close() // 连上后立刻关闭，释放资源
            // connect throws on timeout or refusal, so reaching this line with a socket means the
            // port accepted the connection.
            socket != null // 已创建并连接成功才算在线
        } catch (e: Exception) {
            e.printStackTrace()
            // 连接超时或被拒绝，说明摄像头可能离线了
            false
        }
    }





}
