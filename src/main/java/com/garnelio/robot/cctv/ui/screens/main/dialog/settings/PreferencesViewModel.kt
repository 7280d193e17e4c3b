/*
 * Backs a settings dialog: it exposes the app configuration as a StateFlow, saves changes through
 * the config manager, and reads, writes and watches the system screen brightness. Brightness
 * values live in Compose state that initBrightness refreshes from system settings. A content
 * observer registered by startObservingBrightness keeps that state current until
 * stopObservingBrightness or onCleared removes it. Camera actions first check the crawler's
 * connection and control state, and the digital zoom call runs off the main thread and records its
 * outcome in the config.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog.settings

import android.app.Activity
import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.alratia.cctvsdk.FrontCameraUtil
import com.garnelio.robot.cctv.data.local.ConfigManager
import com.garnelio.robot.cctv.data.local.GamepadManager
import com.garnelio.robot.cctv.data.model.AppConfig
import com.garnelio.robot.cctv.utils.toast
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.base.GarnelioApp
import com.garnelio.robot.pipecrawler.data.local.CctvEventManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.koin.android.annotation.KoinViewModel
import kotlin.ranges.coerceIn

@KoinViewModel
class PreferencesViewModel(
    val configManager: ConfigManager,
    private val gamepadManager: GamepadManager,
    private val cctvEventManager: CctvEventManager
) : ViewModel() {
    /**
     * Keeps the upstream collection alive for 5 seconds after the last subscriber leaves, so a
     * brief recomposition or rotation does not restart it; AppConfig() is shown until the first
     * emission.
     */
    val configState: StateFlow<AppConfig> = configManager.configFlow.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), AppConfig()
    )

    /**
     * Mirrors whether the system brightness mode is automatic; it is set only after a successful
     * settings write or a fresh read.
     */
    var autoBrightness by mutableStateOf(false)
        private set

    /**
     * System brightness on a 0 to 255 scale; it stays 128 until initBrightness reads the real
     * value.
     */
    var currentBrightness by mutableIntStateOf(128)
        private set

    /**
     * Non-null only while registered, which also guards against registering twice.
     */
    private var brightnessObserver: ContentObserver? = null

    /**
     * The save runs in viewModelScope, so one still pending when the ViewModel is cleared is
     * cancelled.
     */
    fun saveConfig(config: AppConfig) {
        viewModelScope.launch {
            configManager.updateConfig(config)
        }
    }

    fun initBrightness() {
        val resolver = GarnelioApp.instance.contentResolver
        // A missing mode setting reads as 0, which counts as not automatic.
        autoBrightness =
            Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, 0) ==
                    Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
        currentBrightness = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 128)
    }

    fun cameraReset() {
        val status = cctvEventManager.viewState
        // Compared with true so that a null value counts as not connected and shows the same
        // message.
        if (status.crawlerConnected != true) {
            R.string.crawler_not_connected.toast()
        } else if (status.canControl() != true) {
            R.string.crawler_no_control.toast()
        } else {
            gamepadManager.sendKeyEvents(KeyEvent.KEYCODE_BUTTON_1)
        }
    }

    /**
     * Without write-settings permission, or if putInt fails, nothing changes and autoBrightness
     * keeps its old value.
     */
    fun updateAutoBrightness(enabled: Boolean) {
        if (Settings.System.canWrite(GarnelioApp.instance)) {
            if (Settings.System.putInt(
                    GarnelioApp.instance.contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    if (enabled) Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC else Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
                )
            ) {
                autoBrightness = enabled
            }
        }
    }

    fun updateDoubleZoom(enabled: Boolean) {

        // Runs the camera SDK call on the IO dispatcher, off the main thread.
        viewModelScope.launch(Dispatchers.IO) {
            // 执行后返回错误码
            val errCode = FrontCameraUtil.getInstance().setDigitalZoom(enabled)
            // A nonzero code means failure; in every branch isDoubleZoomOperated becomes true.
            if (errCode != 0) {
                // Turning zoom off is stored as off even when the SDK reports an error.
                if (!enabled) {
                    // 关闭的前提下，认为失败
                    configManager.updateConfig { config ->
                        config.copy(
                            isDoublZoom = enabled, isDoubleZoomOperated = true
                        )
                    }
                } else {
                    // A failed enable keeps the previous isDoublZoom value and shows the error
                    // code in a toast.
                    configManager.updateConfig { config ->
                        config.copy(
                            isDoubleZoomOperated = true
                        )
                    }

                    "err code: $errCode".toast()
                }
            } else {
                configManager.updateConfig { config ->
                    config.copy(
                        isDoublZoom = enabled, isDoubleZoomOperated = true
                    )
                }

            }

        }
    }

    fun updatePtzSpeedMatch(enabled: Boolean) {
        viewModelScope.launch {
            configManager.updateConfig {
                it.copy(ptzSpeedMatchEnabled = enabled)
            }
        }
    }

    fun updateExternalDisplayOverlay(enabled: Boolean) {
        viewModelScope.launch {
            configManager.updateConfig {
                it.copy(externalDisplayOverlay = enabled)
            }
        }
    }

    fun setScreenBrightness(value: Int, context: Context) {
        // Out-of-range input is clamped, so 300 becomes 255 and -5 becomes 0.
        val clampedBrightness = value.coerceIn(0, 255)

        if (Settings.System.canWrite(context)) {
            // 1. Disable automatic brightness for manual updates
            if (autoBrightness) {
                // The result of this write is ignored, and autoBrightness is cleared either way.
                Settings.System.putInt(
                    context.contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
                )
                autoBrightness = false
            }

            // 2. Set system-wide brightness
            if (Settings.System.putInt(
                    context.contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS,
                    clampedBrightness
                )
            ) {
                currentBrightness = clampedBrightness
                // 3. Update current window brightness for immediate feedback
                (context as? Activity)?.window.let { window ->
                    val layoutParams = window?.attributes
                    // Window brightness uses 0.0 to 1.0, so 128 becomes about 0.502.
                    layoutParams?.screenBrightness = clampedBrightness / 255f
                    window?.attributes = layoutParams
                }
            }
        }
    }

    fun startObservingBrightness() {
        // Reads the current values even when an observer is already registered, so every call
        // refreshes the state.
        initBrightness()
        if (brightnessObserver != null) return

        val resolver = GarnelioApp.instance.contentResolver
        // The main-looper handler runs onChange on the main thread, where the Compose state is
        // updated.
        brightnessObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) {
                initBrightness()
            }
        }

        // One observer serves both URIs; false means changes to descendant URIs do not notify it.
        resolver.registerContentObserver(
            Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), false, brightnessObserver!!
        )
        resolver.registerContentObserver(
            Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE),
            false,
            brightnessObserver!!
        )
    }

    fun stopObservingBrightness() {
        // A single unregister removes both registrations because they share this observer.
        brightnessObserver?.let {
            GarnelioApp.instance.contentResolver.unregisterContentObserver(it)
        }
        brightnessObserver = null
    }

    override fun onCleared() {
        // Unregisters so the resolver stops holding an observer that references this ViewModel.
        stopObservingBrightness()
        super.onCleared()
    }
}
