/*
 * Shows a modal dialog that lists firmware files found by a scan, lets the user pick one and
 * flashes it to a module, reporting progress and the result. The view model supplies three flows
 * (the found bins, the scanning flag and the upgrade state) plus the current device versions. The
 * chosen bin and the force flag live only in this composable and are handed to the view model's
 * upgrade call when the user presses the upgrade button. While the upgrade state is Running,
 * closing the dialog, changing the selection, flipping the force toggle and both buttons are all
 * blocked.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog.settings

import android.view.KeyEvent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnelio.robot.cctv.data.local.FirmwareBin
import com.garnelio.robot.cctv.data.local.FirmwareModule
import com.garnelio.robot.cctv.ui.components.DarkToggle
import com.garnelio.robot.cctv.ui.screens.main.popup.ActionButton
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.ui.theme.PipeCrawlerTheme
import com.garnelio.robot.pipecrawler.ui.theme.Charcoal
import com.garnelio.robot.pipecrawler.ui.theme.DarkSlateGrey
import com.garnelio.robot.pipecrawler.ui.theme.DustyRose
import com.garnelio.robot.pipecrawler.ui.theme.LightOlive
import com.garnelio.robot.pipecrawler.ui.theme.MutedTeal
import com.garnelio.robot.pipecrawler.utils.ForwardGamepadEvents
import org.koin.androidx.compose.koinViewModel

/**
 * 固件升级弹窗
 *
 * - 顶部显示各模块当前固件版本
 * - 列表按模块分组展示可用的固件文件
 * - 仅记录选择，点击升级按钮后才开始刷写
 * - 底部固定重新搜索、开始升级按钮与强制升级开关
 */
@Composable
fun FirmwareUpgradeDialog(
    onDismissRequest: () -> Unit,
    viewModel: FirmwareUpgradeViewModel = koinViewModel(),
) {
    // The three flows are collected with collectAsStateWithLifecycle, so collection pauses while
    // the host lifecycle is below STARTED.
    val bins by viewModel.bins.collectAsStateWithLifecycle()
    val scanning by viewModel.scanning.collectAsStateWithLifecycle()
    val upgradeState by viewModel.upgradeState.collectAsStateWithLifecycle()
    // deviceState is read as a plain property, not collected as a flow like the three values
    // above.
    val deviceState = viewModel.deviceState

    // The selection is kept in composition rather than in the view model, so it is lost whenever
    // the dialog leaves composition. Rows are matched to it by path, not by object identity.
    var selected by remember { mutableStateOf<FirmwareBin?>(null) }
    var forced by remember { mutableStateOf(false) }

    // A single flag drives every lockout in the dialog, so a new state that should also block
    // input has to be folded in here.
    val isRunning = upgradeState is UpgradeUiState.Running

    // Keyed on Unit, this runs once each time the dialog enters composition, so every opening
    // triggers a fresh scan.
    LaunchedEffect(Unit) { viewModel.scan() }
    // After each new bins list, a selection whose path is gone is cleared so a stale file cannot
    // be flashed. Example: selected path "a.bin", rescan returns only "b.bin", so selected becomes
    // null and the upgrade button disables. If the path is still present, the old FirmwareBin
    // instance stays selected.
    LaunchedEffect(bins) {
        // Copied to a local because a delegated var cannot be smart-cast after the null check.
        val cur = selected
        if (cur != null && bins.none { it.path == cur.path }) selected = null
    }

    // 升级进行中不允许关闭
    val dismiss = { if (!isRunning) onDismissRequest() }

    // Back press goes through dismiss and is therefore ignored while running. Outside clicks never
    // close the dialog, and the platform width is disabled so the Surface below sets its own size.
    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = true,
        ),
    ) {
        // The lambda returns true for every X button event, both down and up, and false for any
        // other key. Only the up action calls dismiss, so one press closes the dialog once.
        LocalView.current.ForwardGamepadEvents { e ->
            if (e.keyCode == KeyEvent.KEYCODE_BUTTON_X) {
                if (e.action == KeyEvent.ACTION_UP) dismiss()
                true
            } else false
        }
        PipeCrawlerTheme {
            // widthIn runs first, so the 52% width cannot drop below 760dp. With 1280dp available,
            // 0.52 gives 665.6dp, which is raised to 760dp. With 2000dp available it gives 1040dp.
            // Height stays between 460 and 720dp.
            Surface(
                modifier = Modifier
                    .widthIn(min = 760.dp)
                    .fillMaxWidth(0.52f)
                    .heightIn(min = 460.dp, max = 720.dp),
                shape = RoundedCornerShape(10.dp),
                color = DarkSlateGrey,
                tonalElevation = 3.dp,
                shadowElevation = 3.dp,
                border = BorderStroke(2.dp, Color.Black),
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 28.dp, vertical = 22.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // 标题 + 关闭
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = stringResource(R.string.firmware_upgrade),
                            color = Charcoal,
                            fontSize = 30.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        // dismiss is a new lambda on each recomposition and captures that pass's
                        // isRunning. Keying pointerInput on isRunning restarts the tap detector,
                        // so it calls the lambda with the current flag rather than an old one.
                        Box(
                            modifier = Modifier
                                .size(44.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .pointerInput(isRunning) {
                                    detectTapGestures(onTap = { dismiss() })
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            // The glyph turns LightOlive while running, signalling that the tap
                            // will be ignored.
                            Text(
                                "✕",
                                color = if (isRunning) LightOlive else Charcoal,
                                fontSize = 28.sp,
                            )
                        }
                    }

                    // 当前版本（三路）
                    val connected = stringResource(
                        if (deviceState.crawlerConnected) R.string.fw_connected
                        else R.string.fw_disconnected
                    )
                    // Each blank version shows as "-". The connection label reflects only
                    // crawlerConnected, although three modules are listed.
                    Text(
                        stringResource(R.string.fw_current_versions) +
                                "  ${stringResource(R.string.fw_module_crawler)} " +
                                (deviceState.crawlerFirwareVersion.ifBlank { "-" }) +
                                "   ${stringResource(R.string.fw_module_ptz)} " +
                                (deviceState.ptzFirwareVersion.ifBlank { "-" }) +
                                "   ${stringResource(R.string.fw_module_cable)} " +
                                (deviceState.cableFirwareVersion.ifBlank { "-" }) +
                                "   ($connected)",
                        color = Charcoal,
                        fontSize = 18.sp,
                    )

                    // 搜索结果（按模块分组，可滚动）
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 200.dp, max = 340.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(Color.White.copy(alpha = 0.35f), RoundedCornerShape(10.dp))
                            .padding(12.dp),
                    ) {
                        // Scanning is checked before emptiness, so the old list is hidden during a
                        // rescan and the empty hint appears only after a scan finishes with no
                        // results.
                        when {
                            scanning -> CenterHint(stringResource(R.string.fw_scanning))
                            bins.isEmpty() -> CenterHint(stringResource(R.string.fw_no_bins))
                            else -> Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .verticalScroll(rememberScrollState()),
                                verticalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                // Groups follow the declaration order of FirmwareModule. A module
                                // with no bins gets no header, and because every bin carries one
                                // of these modules, each bin is listed exactly once.
                                FirmwareModule.entries.forEach { module ->
                                    val group = bins.filter { it.module == module }
                                    if (group.isEmpty()) return@forEach
                                    // 分组标题：模块名 + 当前版本
                                    Text(
                                        "${moduleLabel(module)}  ${stringResource(R.string.fw_current)} ${viewModel.currentVersionOf(module).ifBlank { "-" }}",
                                        modifier = Modifier.padding(top = 4.dp),
                                        color = Charcoal,
                                        fontSize = 18.sp,
                                        fontWeight = FontWeight.Bold,
                                    )
                                    // A row is highlighted when its path equals the selected path.
                                    // Clicks are ignored while running, and the enabled flag also
                                    // changes the row's gesture key.
                                    group.forEach { bin ->
                                        BinRow(
                                            bin = bin,
                                            selected = selected?.path == bin.path,
                                            enabled = !isRunning,
                                            onClick = { if (!isRunning) selected = bin },
                                        )
                                    }
                                }
                            }
                        }
                    }

                    // 进度 / 结果
                    when (val s = upgradeState) {
                        is UpgradeUiState.Running -> {
                            // percent is treated as 0 to 100 and scaled to the indicator's 0..1
                            // range. For example, 45 becomes 0.45. The lambda form reads the value
                            // when the bar is drawn.
                            LinearProgressIndicator(
                                progress = { s.percent / 100f },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(top = 2.dp),
                                color = MutedTeal,
                                trackColor = Color.White,
                            )
                            Text(
                                "${s.percent}%  ${s.message}",
                                color = Charcoal,
                                fontSize = 18.sp,
                            )
                        }
                        is UpgradeUiState.Success -> Text(
                            s.message,
                            color = LightOlive,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        is UpgradeUiState.Failed -> Text(
                            s.message,
                            color = DustyRose,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        // Idle shows an empty spacer, leaving no progress or result text.
                        UpgradeUiState.Idle -> Spacer(Modifier.size(0.dp))
                    }

                    // 强制升级选项 + 底部 重新搜索 / 开始升级
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                stringResource(R.string.fw_force),
                                color = Charcoal,
                                fontSize = 20.sp,
                            )
                            Spacer(Modifier.width(10.dp))
                            // The toggle does not change while running. Its value is not reset
                            // after an upgrade, so a later upgrade in the same session reuses it.
                            DarkToggle(
                                modifier = Modifier.size(90.dp, 38.dp),
                                checked = forced,
                                onCheckedChange = { if (!isRunning) forced = it },
                            )
                        }
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Rescan is disabled during a scan or an upgrade. A finished scan may
                            // clear the selection through the bins effect above.
                            ActionButton(
                                modifier = Modifier.size(180.dp, 54.dp),
                                text = stringResource(R.string.fw_rescan),
                                enabled = !isRunning && !scanning,
                                onClick = { viewModel.scan() },
                            )
                            // Enabled only with a selection and no running upgrade. The selection
                            // and the force flag are passed as they are and are not cleared
                            // afterwards.
                            ActionButton(
                                modifier = Modifier.size(180.dp, 54.dp),
                                text = stringResource(R.string.fw_upgrade),
                                background = MutedTeal to Color.White,
                                enabled = selected != null && !isRunning,
                                onClick = { selected?.let { viewModel.upgrade(it, forced) } },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one selectable file row: a teal fill with an olive border when selected, otherwise white
 * with a faint black border. enabled serves only as the pointerInput key, which restarts the tap
 * detector. The actual lockout is the check inside the caller's onClick.
 */
@Composable
private fun BinRow(
    bin: FirmwareBin,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) MutedTeal else Color.White)
            .border(2.dp, if (selected) LightOlive else Color.Black.copy(alpha = 0.25f), RoundedCornerShape(8.dp))
            .pointerInput(enabled) { detectTapGestures(onTap = { onClick() }) }
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = bin.fileName,
            modifier = Modifier.weight(1f),
            color = if (selected) LightOlive else Charcoal,
            fontSize = 17.sp,
        )
        // The version suffix is shown only for a non-blank version and is prefixed with "v".
        if (bin.version.isNotBlank()) {
            Text(
                "v${bin.version}",
                color = if (selected) LightOlive else Charcoal,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Centres a placeholder message in the list area. The 40dp vertical padding gives the box some
 * height when it has no rows.
 */
@Composable
private fun CenterHint(text: String) {
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Text(
            text,
            modifier = Modifier.padding(vertical = 40.dp),
            color = Charcoal,
            fontSize = 20.sp,
        )
    }
}

/** 模块显示名（分组标题复用同一份 i18n） */
@Composable
private fun moduleLabel(module: FirmwareModule): String = when (module) {
    // The when covers all three entries with no else branch. It uses the same string resources as
    // the versions line, so group headers match those labels.
    FirmwareModule.CRAWLER -> stringResource(R.string.fw_module_crawler)
    FirmwareModule.PTZ -> stringResource(R.string.fw_module_ptz)
    FirmwareModule.CABLE -> stringResource(R.string.fw_module_cable)
}
