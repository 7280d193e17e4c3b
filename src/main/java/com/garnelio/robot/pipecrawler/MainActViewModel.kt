/*
 * Connects to the cable drum and the crawler through the CCTV SDK, and turns their data callbacks
 * into view state and safety stops. initialize registers the data and status callbacks, starts the
 * Wi-Fi watcher, then calls connectToDevice. That flow waits for a device-subnet IP and connects
 * the drum first, then the crawler. The status callbacks put ConnectEvent values into
 * crawlerChannel, which is how the waiting connection steps learn they succeeded, and they call
 * connectToDevice again when a link that was up drops. A separate flow pushes the current config
 * to the SDK each time control is gained.
 */
package com.garnelio.robot.pipecrawler

import android.os.SystemClock
import android.view.KeyEvent
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.alratia.cctvsdk.BackCameraUtil
import com.alratia.cctvsdk.CallBack
import com.alratia.cctvsdk.CctvUtil
import com.alratia.cctvsdk.ConnCallBack
import com.alratia.cctvsdk.DeviceData
import com.alratia.cctvsdk.DrumData
import com.alratia.cctvsdk.FrontCameraUtil
import com.garnelio.robot.cctv.data.local.ConfigManager
import com.garnelio.robot.cctv.data.local.GamepadManager
import com.garnelio.robot.cctv.data.model.AppConfig
import com.garnelio.robot.pipecrawler.base.GarnelioApp
import com.garnelio.robot.pipecrawler.data.local.CctvEventManager
import com.garnelio.robot.pipecrawler.utils.LogPlus
import com.garnelio.robot.pipecrawler.utils.RtspUrlTool
import com.garnelio.robot.pipecrawler.utils.WifiWatcher
import com.garnelio.robot.pipecrawler.utils.getDeviceNetworkIpAddress
import kotlin.math.abs
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.retry
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.koin.java.KoinJavaComponent

private const val AUTO_GRAB_COOLDOWN_MS = 10_000L // 自动抓取冷却时间：10秒

class MainActViewModel : ViewModel() {

    val cctvManager: CctvEventManager = KoinJavaComponent.get(CctvEventManager::class.java)
    val configManager: ConfigManager = KoinJavaComponent.get(ConfigManager::class.java)
    val gamepadManager: GamepadManager = KoinJavaComponent.get(GamepadManager::class.java)

    //连接事件通道
    private val crawlerChannel: Channel<ConnectEvent> = Channel(Channel.BUFFERED)
    /**
     * Fetched on first use, which is the initSdk call in initialize.
     */
    val cctvUtil: CctvUtil by lazy { CctvUtil.getInstance() }

    val rtspUrlTool: RtspUrlTool = KoinJavaComponent.get(RtspUrlTool::class.java)

    //连接线程
    var connectJob: Job? = null

    //相对距离3点滑动窗口
    private val distanceRalaBuffer = mutableListOf<Float>()

    // 上一拍绝对距离是否 ≥ retractStop（初始视为 true）
    private var absDisWasAboveRetractStop = true

    fun initialize() {
        // Both callbacks must be registered before connectToDevice runs below, because each
        // connection step only finishes when a status callback sends a ConnectEvent.
        val initResult = cctvUtil.initSdk(GarnelioApp.instance, object :
            CallBack {
            // A non-null data frame also counts as proof that the crawler is connected, even
            // before a status callback says so.
            override fun crawlerCallback(deviceData: DeviceData?) {
                deviceData?.let {
                    if(!cctvManager.viewState.crawlerConnected){
                        cctvManager.updateCrawlerConnect(true)
                    }
                    cctvManager.updateDeviceData(deviceData)

                    //是否需要刹车检测
                    val config = configManager.currConfig
                    // Roll and pitch are compared by absolute value, so a tilt to either side
                    // counts: roll -12 against rollOverAlarm 10 is over the limit.
                    val aboveAlarm = abs(deviceData.crawlerRollAngle) > config.rollOverAlarm || abs(deviceData.crawlerPitchAngle) > config.pitchOverAlarm
                    // Stops only on the rising edge. With rollOverAlarm 10, roll readings 8, 12,
                    // 13 stop the crawler once, at 12. Another stop needs the angle to come back
                    // within limits first.
                    if(!crawlerAngleWasOverAlarm && aboveAlarm){
                        gamepadManager.stopCrawlerMove()
                    }
                    crawlerAngleWasOverAlarm = aboveAlarm
                }
            }

            override fun cableCallback(cableData: DrumData) {
                //数据回调同时表示收线车已连接
                if(!cctvManager.viewState.cableConnected){
                    cctvManager.updateCableConnect(true)
                }
                //急停标志转变时检测刹车一次
                val nowEmer = cableData.emergencyState == 1
                // Stops once when emergencyState changes to 1. Frames that stay at 1 issue no
                // further stops.
                if(!cableWasEmergency && nowEmer){
                    gamepadManager.stopCrawlerMove()
                }
                cableWasEmergency = nowEmer

                val config: AppConfig = configManager.currConfig
                //相对距离
                val relaDis = if (cableData.supportMeterControl) cableData.RelativeMeterCounter * 1000 else
                            cableData.distance * 1000 - config.relaDisOfferSet.second + config.relaDisOfferSet.first
                val absDis = if (cableData.supportMeterControl) cableData.AbsoluteMeterCounter * 1000 else
                    cableData.distance * 1000 - config.absDisOfferSet.second + config.absDisOfferSet.first

                //累积三次取中间值
                distanceRalaBuffer.add(relaDis)
                if (distanceRalaBuffer.size > 3) {
                    distanceRalaBuffer.removeAt(0)
                }
                // A median of the last three values rejects a single spike. For the buffer 1200,
                // 5000, 1210, the sorted middle is 1210. Until three frames have arrived, the raw
                // value is used.
                val smoothRelaDis = if (distanceRalaBuffer.size == 3) {
                    distanceRalaBuffer.sorted()[1]
                } else {
                    relaDis
                }
                // Both the unsmoothed raw distance (scaled by 1000) and the offset values are
                // published, so the UI can show either.
                cctvManager.updateDist(cableData.distance * 1000, absDis, smoothRelaDis,
                    cableData.controlIpStuffix, cableData.cableModel, cableData.emergencyState,
                    cableData.firmwareVersion, cableData.supportMeterControl,
                    cableData.DrumLiftingAngle, cableData.DrumTorqueCalibrationNum)
                // Checked on every cable frame, so while this condition holds the grab repeats at
                // the cooldown pace.
                if (cctvManager.viewState.cableControl() && cctvManager.viewState.crawlerConnected && !cctvManager.viewState.canControl()) {
                    //当收线车处于控制权强制,同时本地没权限
                    //10秒内最多抢一次
                    val now = SystemClock.elapsedRealtime()
                    // Auto-grab is throttled to once per AUTO_GRAB_COOLDOWN_MS of elapsedRealtime.
                    // Resetting to 0 in the else branch lets the next grab fire at once.
                    if (now - lastAutoGrabMs >= AUTO_GRAB_COOLDOWN_MS) {
                        lastAutoGrabMs = now
                        gamepadManager.obtainControlPermissions()
                    }
                } else {
                    //控制权消失卸掉节流,下次抢权不被间隔卡住
                    lastAutoGrabMs = 0L
                }

                //回缩急停：绝对距离从阈值以上跌破阈值时停车
                if (config.retractStopEnabled) {
                    // With retractStop 500, a move from 520 to 480 crosses the threshold and stops
                    // the crawler. Staying at 480 afterwards does not stop it again.
                    val nowAbove = absDis >= config.retractStop
                    if (absDisWasAboveRetractStop && !nowAbove) {
                        gamepadManager.stopCrawlerMove()
                    }
                    absDisWasAboveRetractStop = nowAbove
                } else {
                    // Because the flag is forced to true while the feature is off, turning the
                    // feature on while absDis is already below retractStop stops the crawler on
                    // the next frame.
                    absDisWasAboveRetractStop = true
                }

            }
        },
            object : ConnCallBack {
                // Launched on IO because status 0 reads the back camera address and writes the
                // config. Any non-zero status is treated as a failure.
                override fun crawlerCallback(p0: Int) {
                    viewModelScope.launch(Dispatchers.IO) {
                        LogPlus.e("爬行器链接状态回调==$p0")
                        when (p0) {
                            0 -> {
                                //读取一次后摄url更新缓存到config
                                val backCameraRtspAddr = BackCameraUtil.getInstance().getBackCameraRtspAddr() ?: ""
                                configManager.updateConfig { curr ->
                                    curr.copy(backRtsp = backCameraRtspAddr)
                                }
                                cctvManager.updateCrawlerConnect(true)
                                // trySend on the buffered channel does not suspend. If the crawler
                                // step of connectToDevice is waiting, it receives this event and
                                // finishes.
                                crawlerChannel.trySend(ConnectEvent.CrawlerConn)
                            }

                            else -> {
                                //检测会不会断线了
                                if (cctvManager.viewState.crawlerConnected) {
                                    cctvManager.updateCrawlerConnect(false)
                                    //发出去探测一下连接有没被断开
                                    LogPlus.w("触发重连,爬行器断开连接了===>")
                                    connectToDevice()

                                }
                            }
                        }
                    }
                }

                // Unlike the crawler status handler, this one runs directly on the SDK callback
                // thread.
                override fun cableCallback(p0: Int) {
                    LogPlus.e("收线车连接状态回调==${p0}")
                    if (p0 != 0) {
                        //检测会不会断线了
                        if (cctvManager.viewState.cableConnected) {
                            cctvManager.updateCableConnect(false)
                            //断线了要发起重连
                            connectToDevice()
                        }
                    } else {
                        cctvManager.updateCableConnect(true)
                        // Wakes the drum step of connectToDevice if it is waiting inside its 5 s
                        // window.
                        crawlerChannel.trySend(ConnectEvent.CableConn)
                    }
                }
            })
        LogPlus.w("CCTV SDK初始化返回=${initResult}")
        //开始读取拉流的url
        FrontCameraUtil.getInstance().release()
        rtspUrlTool.obtainRtsp()
        // From here on, the watcher can cancel and restart connectJob when the device network
        // comes or goes.
        wifiWatcher.start()
        //开始连接
        connectToDevice()

        // Started last, so config is only pushed once the SDK is set up.
        syncConfigOnCanControl()
    }



    /**
     * 观察 allControl 上升沿（拿到控制权）时，主动下发当前 config 到 SDK。
     * 触发场景：
     * 1. 初次进入拿到控制权
     * 2. 失去后重新拿到
     * 3. host（平板）抢走控制权后又还回来
     */
    private fun syncConfigOnCanControl() {
        // snapshotFlow re-reads the Compose state whenever it changes. distinctUntilChanged plus
        // the filter fire on each false-to-true change, and once at start if control is already
        // held.
        snapshotFlow { cctvManager.viewState.allControl() }
                .distinctUntilChanged()
                .filter { it }
                .onEach {
                    withContext(Dispatchers.IO) {
                        val config = configManager.currConfig
                        // Wire speed and torque are set to zero on the drum, and the config is
                        // zeroed to match at the end. The log line prints the speed and tension
                        // read before that reset.
                        cctvUtil.setCableWire(0, 0)
                        cctvUtil.setCableTorque(0)
                        cctvUtil.setCableAuto(config.cableModel)
                        cctvUtil.setCableClutch(if (config.clutchded) 1 else 0)
                        FrontCameraUtil.getInstance().setDigitalZoom(config.isDoublZoom)
                        gamepadManager.sendKeyEvents(KeyEvent.KEYCODE_BUTTON_1)
                        configManager.updateConfig { curr -> curr.copy(cableSpeed = 0, cableTension = 0) }
                        LogPlus.w("拿到控制权，已下发配置：speed=${config.cableSpeed},tension=${config.cableTension},cableModel=${config.cableModel},clutchded=${config.clutchded}")
                    }
                }
                .launchIn(viewModelScope)
    }

    //**********************************以下为链接逻辑***********************************************//


    @Synchronized
    fun connectToDevice() {
        // Only one job runs at a time, and the check and assignment are synchronized across the
        // threads that call this. A caller that wants a fresh start must cancel connectJob first,
        // as the Wi-Fi watcher does.
        if (connectJob?.isActive == true) {
            return
        }
        LogPlus.w("重连调用-----------------")
        // Emits a single IP, then runs the drum and crawler steps in order. Any thrown error sends
        // control to retry.
        connectJob = flow {
            while (true) {
                val subnet = configManager.currConfig.deviceSubnet
                val ip = GarnelioApp.instance.getDeviceNetworkIpAddress(subnet)
                // Both a null address and an address outside the subnet poll again after 2 s, so
                // the flow waits until the device network is up.
                if (ip != null && ip.startsWith(subnet)) {
                    emit(ip)
                    break
                }
                LogPlus.d("等待设备网段IP: ${subnet}*")
                delay(2000)
            }
        }
            .onEach { padIP ->
                LogPlus.e("本机设备网段IP=$padIP")
                cctvManager.updatePadIp(padIP)
            }
            //请求跟收线车建立连接
            .onEach {
                LogPlus.w("开始连接收线车...${cctvManager.viewState.cableConnected}")
                // Skipping a connected drum lets a retry after a crawler failure go straight to
                // the crawler step.
                if (cctvManager.viewState.cableConnected) return@onEach

                // 调用SDK开始连接收线车
                val result = cctvUtil.cableConn()
                LogPlus.w("开启收线车连接: result=$result")

                // 等待连接建立，超时5秒
                val connected = withTimeoutOrNull(5000L) {
                    while (true) {
                        val event = crawlerChannel.receive()
                        if (event is ConnectEvent.CableConn) {
                            break
                        }
                    }
                }

                if (connected == null) {
                    // error throws IllegalStateException, which the retry operator below catches.
                    error("等待收线车连接超时")
                }
            }
            .onEach {
                LogPlus.w("收线车连接成功，开始连接爬行器...${cctvManager.viewState.crawlerConnected}")
                if (cctvManager.viewState.crawlerConnected) return@onEach

                // 调用SDK开始连接爬行器
                val result = cctvUtil.crawlerConn()
                LogPlus.w("开启爬行器连接: result=$result")

                // 等待连接建立，超时5秒
                val connected = withTimeoutOrNull(5000.milliseconds) {
                    while (true) {
                        val event = crawlerChannel.receive()
                        if (event is ConnectEvent.CrawlerConn) {
                            break
                        }
                    }
                }

                if (connected == null) {
                    error("等待爬行器连接超时")
                }
            }
            //出现异常1s后重试,哪里失败了重连哪里
            .retry {
                LogPlus.e("连接流程异常: ${it.message}, 1s后重试")

                // A pending SDK connect is stopped only for a link not marked connected, so a live
                // link is left alone.
                if(!cctvManager.viewState.cableConnected){
                    cctvUtil.stopCableConn()
                    LogPlus.w("断开收线车连接: ${it.message}, 1s后重试")
                }

                if(!cctvManager.viewState.crawlerConnected){
                    cctvUtil.stopCrawlerConn()
                    LogPlus.w("断开爬行器连接: ${it.message}, 1s后重试")
                }
                delay(1000)
                true
            }
            .flowOn(Dispatchers.IO)
            .launchIn(viewModelScope)
    }

    /**
     * The subnet prefix is read once, when the view model is built.
     */
    private val wifiWatcher = WifiWatcher(
        context = GarnelioApp.instance,
        deviceIpPrefix = configManager.currConfig.deviceSubnet,
        onAvailable = {
            LogPlus.e("设备网段连接成功")
            connectJob?.cancel()
            connectToDevice()
        },
        onLost = {
            LogPlus.e("设备网段连接断开")
            cctvManager.updateRobotConnected()
            connectJob?.cancel()
        },
        onSsidChanged = { ssid ->
            viewModelScope.launch {
                // If the SSID cannot be read, the crawler UID is used, or "CRAWLER_DEFAULT" when
                // the UID is empty.
                val realSsid = if (ssid.contains("unknown ssid")) {
                    cctvManager.viewState.crawlerUid.takeIf { it.isNotEmpty() } ?: "CRAWLER_DEFAULT"
                } else {
                    ssid
                }
                configManager.updateConfig { curr ->
                    curr.copy(wifiName = realSsid)
                }
            }
        }
    )

    fun onForeground() {
        // Called from the activity's onResume, so returning to the app re-checks the network.
        wifiWatcher.refresh()
    }

    override fun onCleared() {
        super.onCleared()
        // 停止连接
        cctvUtil.stopCableConn()
        cctvUtil.stopCrawlerConn()
        // 释放资源
        cctvUtil.release()
        wifiWatcher.stop()
    }

    /**
     * Previous emergency state, kept so cableCallback stops the crawler only when the state
     * changes to emergency.
     */
    private var cableWasEmergency = false
    /**
     * Previous tilt-alarm state, kept so crawlerCallback stops the crawler only when the alarm
     * first trips.
     */
    private var crawlerAngleWasOverAlarm = false

    //上次自动抢权的时间戳(SystemClock.elapsedRealtime)
    private var lastAutoGrabMs = 0L
}
