package com.garnelio.robot.cctv.ui.screens.main.dialog.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnelio.robot.cctv.ui.components.CustomSpinner
import com.garnelio.robot.cctv.ui.components.HorizontalSeekBar
import com.garnelio.robot.cctv.ui.components.InputDialog
import com.garnelio.robot.cctv.ui.components.TextDarkToggle
import com.garnelio.robot.cctv.ui.screens.main.popup.ActionButton
import com.garnelio.robot.cctv.utils.languageToIndex
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.ui.theme.Charcoal
import com.garnelio.robot.pipecrawler.ui.theme.DarkBlueGrey
import com.garnelio.robot.pipecrawler.ui.theme.MutedTeal
import com.garnelio.robot.pipecrawler.ui.theme.DarkSlateGrey
import org.koin.compose.viewmodel.koinViewModel

private val SpinnerSize = Modifier.size(500.dp, 56.dp)

/** 设置面板的标题与行，与 ComponentsContent 同一排版 */
@Composable
private fun SettingsSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(modifier = Modifier.padding(top = 40.dp).width(1410.dp)) {
        Text(title, modifier = Modifier.padding(start = 20.dp), color = DarkSlateGrey, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(12.dp), content = content)
    }
}

@Composable
private fun SettingsRow(label: String, content: @Composable () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), color = Charcoal, fontSize = 24.sp)
        content()
    }
}

@Composable
private fun SettingsToggle(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) =
    TextDarkToggle(modifier = Modifier.fillMaxWidth(), checked = checked, content = label, onCheckedChange = onCheckedChange)

/** 面板进入时与每次 ON_RESUME 调用 onResume；离开组合时移除观察者 */
@Composable
private fun OnResumeEffect(onResume: () -> Unit) {
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) onResume() }
        lifecycleOwner.lifecycle.addObserver(observer)
        MaintenanceContentDisposable(lifecycleOwner, observer)
    }
}

/** 网络 / 蓝牙设备行：名称、信号格数与连接 / 断开按钮 */
@Composable
fun DeviceRow(device: NetworkDevice, onConnect: (NetworkDevice) -> Unit, onDisconnect: (NetworkDevice) -> Unit) {
    SettingsRow("${device.name}  ${"▮".repeat(device.signalStrength.coerceIn(0, 4))}") {
        ActionButton(
            modifier = Modifier.size(200.dp, 56.dp),
            text = stringResource(if (device.isConnected) R.string.connected else R.string.connect),
            onClick = { if (device.isConnected) onDisconnect(device) else onConnect(device) }
        )
    }
}

@Composable
fun LocalizationSettingsPanel(model: LocalizationViewModel = koinViewModel()) {
    val config by model.configState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    LaunchedEffect(Unit) { model.initTimeSettings(context) }
    SettingsSection(stringResource(R.string.localization)) {
        SettingsRow(stringResource(R.string.language)) {
            CustomSpinner(modifier = SpinnerSize, selectedIndex = config.language.languageToIndex(), options = stringArrayResource(R.array.languages).toList(), popupWidth = 300.dp) { index, _ ->
                model.updateConfigLanguage(index)
            }
        }
        SettingsRow(stringResource(R.string.set_time)) {
            CustomSpinner(
                modifier = SpinnerSize,
                selectedIndex = model.currentTimeZoneIndex,
                options = model.timeZoneList.map { it.fullDisplayName },
                popupWidth = 500.dp
            ) { index, _ -> model.updateTimeZone(index) }
        }
        SettingsToggle(stringResource(R.string.time_24hr_clock), config.hr24) { model.saveConfig(config.copy(hr24 = it)) }
        SettingsRow(stringResource(R.string.temperature_unit)) {
            CustomSpinner(modifier = SpinnerSize, selectedIndex = config.temperatureUnit, options = listOf(stringResource(R.string.unit_celsius), stringResource(R.string.unit_fahrenheit))) { index, _ ->
                model.saveConfig(config.copy(temperatureUnit = index))
            }
        }
        SettingsRow(stringResource(R.string.pressure_unit)) {
            CustomSpinner(modifier = SpinnerSize, selectedIndex = config.pressureUnit, options = listOf(stringResource(R.string.unit_psi), stringResource(R.string.unit_bar))) { index, _ ->
                model.saveConfig(config.copy(pressureUnit = index))
            }
        }
        SettingsRow(stringResource(R.string.display)) {
            CustomSpinner(modifier = SpinnerSize, selectedIndex = config.unitType, options = stringArrayResource(R.array.units).toList(), popupWidth = 300.dp) { index, _ ->
                model.saveConfig(config.copy(unitType = index))
            }
        }
    }
}

@Composable
fun ConnectionsSettingsPanel(model: ConnectionsViewModel = koinViewModel()) {
    val context = LocalContext.current
    val state = model.viewState
    LaunchedEffect(Unit) {
        model.initDT()
        model.startScanning(context)
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) model.setupBluetooth() }
        lifecycleOwner.lifecycle.addObserver(observer)
        ConnectionsContentDisposable(lifecycleOwner, observer)
    }
    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
        SettingsSection(stringResource(R.string.wi_fi_connection)) {
            if (!state.wifiOpened) Text(stringResource(R.string.turn_on_wifi), color = Charcoal, fontSize = 24.sp)
            Text(stringResource(R.string.connected_network), color = Charcoal, fontSize = 24.sp)
            state.wifiDevice?.let { DeviceRow(it, model::connectWifi) { model.disconnectWifi() } }
                ?: Text(stringResource(R.string.wifi_not_connected), color = Charcoal, fontSize = 24.sp)
            Text(stringResource(R.string.available_networks), color = Charcoal, fontSize = 24.sp)
            model.wifiListState.forEach { DeviceRow(it, model::connectWifi) { model.disconnectWifi() } }
        }
        SettingsSection(stringResource(R.string.external_controller)) {
            if (!state.bluetoothEnabled) Text(stringResource(R.string.turn_bluetooth), color = Charcoal, fontSize = 24.sp)
            Text(stringResource(R.string.connected_device), color = Charcoal, fontSize = 24.sp)
            state.bTDevice?.let { DeviceRow(it, model::connectBt, model::disConnectBt) }
            Text(stringResource(R.string.available_devices) + if (state.isBtScanning) "…" else "", color = Charcoal, fontSize = 24.sp)
            val items = model.bTListState.toList()
            LazyColumn(modifier = Modifier.height(300.dp)) {
                items(items.size, contentType = ConnectionPanelItemContentType(ConnectionPanelNoKey, items)) { index ->
                    ConnectionPanelItemContent(items, model::connectBt, model::disConnectBt)(this, index)
                }
            }
            state.connectingDevice?.let { Text(stringResource(R.string.connecting_to) + " " + it.name, color = Charcoal, fontSize = 24.sp) }
        }
    }
    if (state.showPassword) {
        InputDialog(
            dialogTitle = stringResource(R.string.enter_wifi_password),
            onValueChange = model::updateWifiPassword,
            onDismissRequest = model::closeInputDialog,
            onConfirmation = model::connectWifi
        )
    }
    DisposableEffect(Unit) { onDispose { model.release() } }
}

@Composable
fun PreferencesSettingsPanel(model: PreferencesViewModel = koinViewModel()) {
    val config by model.configState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        model.initBrightness()
        model.startObservingBrightness()
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) model.initBrightness() }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverDisposable(lifecycleOwner, observer, model)
    }
    var showCalibration by remember { mutableStateOf(false) }
    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
        SettingsSection(stringResource(R.string.display)) {
            SettingsToggle(stringResource(R.string.auto_brightness), model.autoBrightness, model::updateAutoBrightness)
            SettingsRow(stringResource(R.string.brightness)) {
                HorizontalSeekBar(value = model.currentBrightness / 255f, modifier = Modifier.size(600.dp, 40.dp), enabled = !model.autoBrightness) { progress, fromUser ->
                    if (fromUser) model.setScreenBrightness((progress * 255).toInt(), context)
                }
            }
            SettingsToggle(stringResource(R.string.hide_joysticks_when_connected), config.hideJoysticks) { model.saveConfig(config.copy(hideJoysticks = it)) }
            SettingsToggle(stringResource(R.string.external_display_overlay), config.externalDisplayOverlay, model::updateExternalDisplayOverlay)
        }
        SettingsSection(stringResource(R.string.comp_camera)) {
            SettingsToggle(stringResource(R.string.double_zoom), config.isDoublZoom, model::updateDoubleZoom)
            SettingsToggle(stringResource(R.string.auto_home_camera), config.carMovePtzAutoReset) { model.saveConfig(config.copy(carMovePtzAutoReset = it)) }
            SettingsToggle(stringResource(R.string.auto_focus_crawl), config.carMoveAutoFocused) { model.saveConfig(config.copy(carMoveAutoFocused = it)) }
            SettingsToggle(stringResource(R.string.auto_focus_after_ptz_stop), config.ptzMoveAutoFocused) { model.saveConfig(config.copy(ptzMoveAutoFocused = it)) }
            SettingsToggle(stringResource(R.string.camera_auto_levelling), config.cameraAutoLevelling) { model.saveConfig(config.copy(cameraAutoLevelling = it)) }
            SettingsToggle(stringResource(R.string.ptz_speed_match_switch), config.ptzSpeedMatchEnabled, model::updatePtzSpeedMatch)
            SettingsRow(stringResource(R.string.reset_system)) {
                ActionButton(modifier = Modifier.size(200.dp, 56.dp), text = stringResource(R.string.apply), onClick = model::cameraReset)
            }
        }
        SettingsSection(stringResource(R.string.system_utilities)) {
            SettingsToggle(stringResource(R.string.auto_start), config.autoStart) { model.saveConfig(config.copy(autoStart = it)) }
            SettingsRow(stringResource(R.string.serial_protocol)) {
                val protocols = listOf("PSAI", "RST")
                CustomSpinner(modifier = SpinnerSize, selectedIndex = protocols.indexOf(config.serialProtocol).coerceAtLeast(0), options = protocols) { _, name ->
                    model.saveConfig(config.copy(serialProtocol = name))
                }
            }
            SettingsRow(stringResource(R.string.device_calibration)) {
                ActionButton(modifier = Modifier.size(200.dp, 56.dp), text = stringResource(R.string.calibration), onClick = { showCalibration = true })
            }
        }
    }
    if (showCalibration) CalibrationScreen(onDismissRequest = { showCalibration = false })
}

@Composable
fun MaintenanceSettingsPanel(model: MaintenanceViewModel = koinViewModel()) {
    val config by model.configState.collectAsStateWithLifecycle()
    val version by model.currentVersion.collectAsStateWithLifecycle()
    val latest by model.latestUpdate.collectAsStateWithLifecycle()
    val checking by model.isChecking.collectAsStateWithLifecycle()
    val cacheSize by model.cacheSize.collectAsStateWithLifecycle()
    LaunchedEffect(Unit) { model.initFirst() }
    OnResumeEffect(onResume = model::updateCacheSize)
    var showFirmware by remember { mutableStateOf(false) }
    var confirmReset by remember { mutableStateOf(false) }
    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
        SettingsSection(stringResource(R.string.system_firmware)) {
            SettingsRow(stringResource(R.string.current_version) + " " + version) {
                ActionButton(modifier = Modifier.size(260.dp, 56.dp), text = stringResource(if (checking) R.string.checking else R.string.check_for_updates), enabled = !checking, onClick = model::checkForUpdates)
            }
            latest?.let { update ->
                SettingsRow(stringResource(R.string.latest_version) + " " + update.versionName) {
                    ActionButton(modifier = Modifier.size(260.dp, 56.dp), text = stringResource(R.string.install_update), onClick = model::installUpdate)
                }
            }
            SettingsToggle(stringResource(R.string.auto_update), config.autoUpdate) { model.saveConfig(config.copy(autoUpdate = it)) }
            SettingsRow(stringResource(R.string.device_firmware)) {
                ActionButton(modifier = Modifier.size(260.dp, 56.dp), text = stringResource(R.string.device_firmware), onClick = { showFirmware = true })
            }
        }
        SettingsSection(stringResource(R.string.system_utilities)) {
            SettingsRow(stringResource(R.string.cache_size) + " " + cacheSize) {
                ActionButton(modifier = Modifier.size(260.dp, 56.dp), text = stringResource(R.string.clear_cache), onClick = model::clearAppCache)
            }
            SettingsRow(stringResource(R.string.factory_reset)) {
                ActionButton(modifier = Modifier.size(260.dp, 56.dp), text = stringResource(R.string.factory_reset), onClick = { confirmReset = true })
            }
            if (confirmReset) {
                SettingsRow(stringResource(R.string.factory_reset_confirm)) {
                    ActionButton(modifier = Modifier.size(200.dp, 56.dp), text = stringResource(R.string.no), onClick = { confirmReset = false })
                    ActionButton(modifier = Modifier.padding(start = 12.dp).size(200.dp, 56.dp), text = stringResource(R.string.yes), onClick = { confirmReset = false; model.factoryReset() })
                }
            }
        }
    }
    if (showFirmware) FirmwareUpgradeDialog(onDismissRequest = { showFirmware = false })
}

/** 按住期间 onPressChange(true)，松开 onPressChange(false) */
@Composable
private fun HoldButton(text: String, onPressChange: (Boolean) -> Unit) {
    val pressed = remember { mutableStateOf(false) }
    Text(
        text,
        color = if (pressed.value) Color.White else Charcoal,
        fontSize = 24.sp,
        modifier = Modifier
            .background(if (pressed.value) MutedTeal else DarkSlateGrey, RoundedCornerShape(8.dp))
            .padding(horizontal = 20.dp, vertical = 12.dp)
            .pointerInput(Unit) { detectTapGestures(onPress = { awaitHoldButtonPress(pressed, onPressChange) }) }
    )
}

/** 设备标定：云台零位 / 限位、升降最低 / 最高点、线缆扭矩与拨杆零点；标题连点八次显示云台速度匹配 */
@Composable
fun CalibrationScreen(onDismissRequest: () -> Unit, model: CalibrationViewModel = koinViewModel()) {
    val config by model.config.collectAsStateWithLifecycle()
    val zoomMax by model.opticalZoomMax.collectAsStateWithLifecycle()
    val state = model.cctvViewState
    val firstTapAt = remember { mutableLongStateOf(0L) }
    val tapCount = remember { mutableIntStateOf(0) }
    val showPtzSpeedMatch = remember { mutableStateOf(false) }
    var torque by remember { mutableStateOf("") }
    DisposableEffect(model) {
        model.enterCalibrationMode()
        model.startZoomWatch()
        CalibrationViewModelDisposer(model)
    }
    androidx.compose.ui.window.Dialog(onDismissRequest = onDismissRequest) {
        Column(
            modifier = Modifier.width(1200.dp).background(DarkBlueGrey, RoundedCornerShape(20.dp)).padding(20.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.device_calibration), color = DarkSlateGrey, fontSize = 28.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f).pointerInput(Unit, calibrationTitleTapHandler(firstTapAt, tapCount, showPtzSpeedMatch))
                )
                Text("✕", color = DarkSlateGrey, fontSize = 28.sp, modifier = Modifier.pointerInput(Unit, calibrationDismissTapHandler(onDismissRequest)))
            }
            Text(stringResource(R.string.cameraCalibration) + "  ${stringResource(R.string.ptz_pitch)} ${state.ptzPitchAngle}°  ${stringResource(R.string.ptz_roll)} ${state.ptzRollAngle}°", color = DarkSlateGrey, fontSize = 24.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                listOf(
                    PtzCalibrationPos.RotationZero to R.string.rotationZeroCalibration,
                    PtzCalibrationPos.PitchZero to R.string.pitchZeroCalibration,
                    PtzCalibrationPos.PitchUpLimit to R.string.elevationLimitCalibration,
                    PtzCalibrationPos.PitchDownLimit to R.string.pitchDownLimitCalibration,
                ).forEach { (pos, label) -> HoldButton(stringResource(label)) { model.ptzCalibration(pos, it) } }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                listOf(R.string.ptz_up to (0f to 1f), R.string.ptz_down to (0f to -1f), R.string.ptz_left to (-1f to 0f), R.string.ptz_right to (1f to 0f))
                    .forEach { (label, d) -> HoldButton(stringResource(label)) { if (it) model.ptzMove(d.first, d.second) else model.ptzMove(0f, 0f) } }
            }
            Text(stringResource(R.string.liftCalibrationControl) + "  " + stringResource(R.string.current_cable_lift_angle) + " " + formatDrumLiftAngle(state.drumLiftAngle), color = DarkSlateGrey, fontSize = 24.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                HoldButton(stringResource(R.string.lift_up)) { model.craneMove(CraneAction.Up, it) }
                HoldButton(stringResource(R.string.lift_down)) { model.craneMove(CraneAction.Down, it) }
                HoldButton(stringResource(R.string.lowestPointCalibration)) { model.liftCalibration(LiftCalibrationPos.Lowest, it) }
                HoldButton(stringResource(R.string.highestPointCalibration)) { model.liftCalibration(LiftCalibrationPos.Highest, it) }
            }
            Text(stringResource(R.string.cableCalibration) + "  " + stringResource(R.string.current_cable_torque) + " " + formatDrumTorque(state.drumTorqueCaliNum), color = DarkSlateGrey, fontSize = 24.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                TextField(value = torque, onValueChange = { torque = it }, singleLine = true, label = { Text(stringResource(R.string.cable_torque_value)) }, modifier = Modifier.width(300.dp))
                ActionButton(modifier = Modifier.size(300.dp, 56.dp), text = stringResource(R.string.cable_torque_calibration), onClick = { model.cableTorqueCalibration(torque.toIntOrNull()) })
                ActionButton(modifier = Modifier.size(300.dp, 56.dp), text = stringResource(R.string.cable_lever_zero_calibration), onClick = model::cableLeverZeroCalibration)
            }
            if (showPtzSpeedMatch.value) {
                Text(stringResource(R.string.ptz_speed_match) + "  " + stringResource(R.string.zoom_ratio) + " 1-$zoomMax", color = DarkSlateGrey, fontSize = 24.sp)
                config.ptzSpeedMatch.forEach { point ->
                    SettingsRow("${point.zoom}x  ${point.pitchSpeed} / ${point.rollSpeed}") {
                        ActionButton(modifier = Modifier.size(260.dp, 56.dp), text = stringResource(R.string.delete_ptz_speed_match), onClick = { model.removePtzSpeedPoint(point) })
                    }
                }
                ActionButton(modifier = Modifier.size(360.dp, 56.dp), text = stringResource(R.string.restore_default_ptz_speed), onClick = model::restoreDefaultPtzSpeedMatch)
            }
        }
    }
}
