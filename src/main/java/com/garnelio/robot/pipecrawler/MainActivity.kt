/*
 * Hosts the Compose UI and starts the MainActViewModel connection logic. When launched from boot,
 * it reads the stored config and closes the task if autoStart is off. setComposeContent builds the
 * themed screen with the secondary display, the main content from UiStyleProvider and a
 * device-network warning dialog, then calls model.initialize. onResume checks the device type and
 * asks the view model to refresh the Wi-Fi watcher.
 */
package com.garnelio.robot.pipecrawler

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.foundation.layout.WindowInsets
import androidx.lifecycle.lifecycleScope
import com.garnelio.robot.cctv.ui.components.TipDialog
import com.garnelio.robot.pipecrawler.base.BaseActivity
import com.garnelio.robot.pipecrawler.player.SecondaryDisplay
import com.garnelio.robot.pipecrawler.ui.UiStyleProvider
import com.garnelio.robot.pipecrawler.ui.theme.PipeCrawlerTheme
import com.garnelio.robot.pipecrawler.utils.EthernetPriority
import com.garnelio.robot.pipecrawler.utils.LogPlus
import com.garnelio.robot.pipecrawler.utils.UsbAcmInitializer
import com.garnelio.robot.pipecrawler.utils.getDeviceNetworkIpAddress
import com.garnelio.robot.pipecrawler.utils.shouldShowDeviceNetworkWarning
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import org.koin.android.ext.android.inject
import org.koin.androidx.compose.navigation3.getEntryProvider

class MainActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        exitIfAutoStartDisabled()
    }

    private fun exitIfAutoStartDisabled() {
        // A normal launch has no boot extra and skips the check entirely.
        if (!intent.getBooleanExtra("extra_from_boot", false)) return
        lifecycleScope.launch {
            // Waits for the first config emission. If reading it fails, autoStart defaults to
            // true, so the app stays open.
            val autoStart = runCatching { configManager.configFlow.first().autoStart }.getOrDefault(true)
            LogPlus.w("BootReceiver", "开机拉起后读取 autoStart=$autoStart")
            if (!autoStart) {
                LogPlus.w("BootReceiver", "未开启开机自启动，退出")
                finishAndRemoveTask()
            }
        }
    }

    override fun setComposeContent() {
        setContent {
            PipeCrawlerTheme {
                // 副屏显示
                SecondaryDisplay()
                // Computed once and remembered, so the warning reflects the network state when the
                // content was first composed.
                val showDeviceNetworkWarningDialogRemember = remember {
                    mutableStateOf(
                        value = shouldShowDeviceNetworkWarning(
                            isRkDevice = EthernetPriority.isRkDevice(),
                            ipAddress = getDeviceNetworkIpAddress(configManager.currConfig.deviceSubnet),
                            subnet = configManager.currConfig.deviceSubnet,
                        )
                    )
                }

                Scaffold(
                    modifier = Modifier.Companion.fillMaxSize(),
                    contentWindowInsets = WindowInsets.systemBars)
                { innerPadding ->
                    val uiStyleProvider: UiStyleProvider by inject()
                    uiStyleProvider.MainContent(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(innerPadding),
                        entryProvider =  getEntryProvider(),
                        navigator =  navigator
                    )
                }

                // "No" ends the task; "Yes" hides the warning and the app goes on.
                if(showDeviceNetworkWarningDialogRemember.value){
                    // Outside taps, back and the gamepad cancel are all disabled, so the user must
                    // answer the dialog.
                    TipDialog(
                        dialogSubTitle = stringResource(R.string.device_network_warning_message),
                        cancelText = R.string.no,
                        confirmText = R.string.yes,
                        dismissOnClickOutside = false,
                        dismissOnBackPress = false,
                        dismissOnGamepadCancel = false,
                        onCancelRequest = { finishAndRemoveTask() },
                        onConfirmation = { showDeviceNetworkWarningDialogRemember.value = false },
                        onDismissRequest = { showDeviceNetworkWarningDialogRemember.value = false },
                    )
                }
            }
        }
        // Runs after the content is set, which starts the SDK, the Wi-Fi watcher and the
        // connection flow.
        model.initialize()
    }

    override fun onResume() {
        super.onResume()
        UsbAcmInitializer.checkIfRkDevice(this)
        // Re-checks the Wi-Fi watcher each time the activity returns to the foreground.
        model.onForeground()
    }

    /**
     * Created lazily on first access and kept across configuration changes, so initialize and
     * onForeground act on the same instance.
     */
    val model: MainActViewModel by viewModels()
}
