/*
 * Backs a distance-settings popup: it records which value the keypad is editing, then turns the
 * entered number into either an AppConfig update or a cable-meter SDK command. Most saves read the
 * latest stored config with first(), copy it with one field changed and pass it to
 * configManager.updateConfig. When the view state reports meter control, zeroing and absolute
 * distance go to the SDK counters instead of the offset pairs in the config. showKeypad has to run
 * before saveInputVal, because the save branches on the disType that showKeypad stored.
 */
package com.garnelio.robot.cctv.ui.screens.main.popup

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.alratia.cctvsdk.CctvCableMeterUtil
import com.alratia.cctvsdk.CctvUtil
import com.garnelio.robot.cctv.data.local.ConfigManager
import com.garnelio.robot.cctv.data.model.AppConfig
import com.garnelio.robot.cctv.utils.toSpeedUn
import com.garnelio.robot.cctv.utils.toast
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.data.local.CctvEventManager
import com.garnelio.robot.pipecrawler.data.model.CctvViewState
import com.garnelio.robot.pipecrawler.utils.calibrateRelativeDistance

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

import org.koin.android.annotation.KoinViewModel

@KoinViewModel
class DistanceSetViewModel(
    private val configManager: ConfigManager,
    private val cctvManager: CctvEventManager,
) : ViewModel() {

    /**
     * Compose state, so the popup recomposes whenever disType changes; it is always replaced whole
     * through copy.
     */
    private val _disState = mutableStateOf(DisSetState())
    val disState: DisSetState by _disState

    private fun setDisState(state: DisSetState) {
        _disState.value = state
    }

    /**
     * Stays shared for 5 seconds after the last collector leaves, and holds a default AppConfig()
     * until the store emits.
     */
    val configState: StateFlow<AppConfig> =
        configManager.configFlow.stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            AppConfig()
        )

    val cctvUtil: CctvUtil by lazy {
        CctvUtil.getInstance()
    }

    private val cableMeterUtil: CctvCableMeterUtil by lazy {
        CctvCableMeterUtil.getInstance()
    }

    val cctvViewState: CctvViewState
        get() = cctvManager.viewState

    /**
     * disType selects what saveInputVal writes: 0 absolute distance, 1 relative distance, 2 retract
     * stop, 3 speed limit; any other value writes nothing.
     */
    fun showKeypad(disType: Int = 0) {
        setDisState(disState.copy(disType = disType))
    }

    fun saveInputVal(disValue: Float) {
        viewModelScope.launch {
            // first() waits for the config store's current stored value.
            val current = configManager.configFlow.first()
            val unitType = current.unitType
            // Convert the entered value to millimetres; non-metric input is given in feet
            val standardVal = if (unitType == 0) {
                disValue.times(1000)
            } else {
                // For example, 10 feet gives 10000 / 3.28084 ≈ 3048 millimetres.
                disValue.times(1000).div(3.28084f)
            }
            val disType = disState.disType
            if (disType == 0) {
                if (cctvManager.viewState.isSupportMeterControl) {
                    // The counter takes metres, so the millimetre value is divided back by 1000:
                    // an entry of 2.5 metres becomes 2500 and then 2.5 again.
                    cableMeterUtil.setCableAbsoluteMeterCounter(standardVal / 1000)
                    cctvManager.resetCableSpeedOnNextDistanceUpdate()
                } else {
                    // Without meter control, the entered millimetres are stored together with the
                    // cable distance read at this moment, as the absolute offset pair.
                    val newConfig=current.copy(
                        absDisOfferSet = standardVal to cctvViewState.cableDistance
                    )
                    configManager.updateConfig(newConfig)
                }
            } else if (disType == 1) {
                // Relative calibration gets the raw entry and the unit type, not the millimetre
                // value.
                configManager.calibrateRelativeDistance(
                    disValue,
                    cctvManager,
                    unitType
                )
            } else if (disType == 2) {
                val newConfig =current.copy(
                    retractStop = standardVal
                )
                configManager.updateConfig(newConfig)
            }else if (disType == 3) {
                val newConfig = current.copy(
                    speedLimit = disValue.toSpeedUn(current.unitType)
                )
                configManager.updateConfig(newConfig)
            }
        }
    }

    /**
     * Runs on the IO dispatcher; disType 0 zeroes the absolute distance and any other value zeroes
     * the relative distance.
     */
    fun saveZero(disType: Int = 0) {
        viewModelScope.launch(Dispatchers.IO) {
            // If cable control is unavailable, it only shows the reset_to_zero toast and changes
            // nothing.
            if (!cctvManager.viewState.cableControl()) {
                R.string.reset_to_zero.toast()
                return@launch
            }
            if (cctvManager.viewState.isSupportMeterControl) {
                if (disType == 0) {
                    // The final usage update is triggered before the meter is zeroed, in both the
                    // hardware and the software branch.
                    triggerFinalUsageCount()
                    cctvUtil.setCableMeterZero()
                    cableMeterUtil.setCableAbsoluteMeterCounter(0f)
                    cctvManager.resetCableSpeedOnNextDistanceUpdate()
                    return@launch
                } else {
                    cableMeterUtil.setCableRelativeMeterCounter(0f)
                    return@launch
                }
            }
            val config = configManager.configFlow.first()
            if (disType == 0) {
                triggerFinalUsageCount()
                cctvUtil.setCableMeterZero()
                cctvManager.resetCableSpeedOnNextDistanceUpdate()
                // The relative offset keeps its first element, and its second becomes that first
                // minus the current relativeDis; for example, (0, 5) with relativeDis 120 becomes
                // (0, -120).
                val calibratedDis = cctvViewState.relativeDis
                val newConfig = config.copy(
                    absDisOfferSet = 0f to 0f,
                    relaDisOfferSet = Pair(
                        config.relaDisOfferSet.first,
                        -calibratedDis + config.relaDisOfferSet.first
                    )
                )
                configManager.updateConfig(newConfig)
            } else {
                // A relative zero pairs 0 with the current cable distance, so later readings count
                // from here.
                val cableDistance = cctvViewState.cableDistance
                val newConfig = config.copy(
                    relaDisOfferSet = 0f to cableDistance
                )
                configManager.updateConfig(newConfig)
            }
        }
    }

    private fun triggerFinalUsageCount() {
        cctvManager.triggerUsageUpdate(true)
    }

    /**
     * Unit 0 is the one saveInputVal treats as metres; any other value makes it treat entries as
     * feet.
     */
    fun saveUnit(unit: Int = 0) {
        viewModelScope.launch {
            val config = configManager.configFlow.first()
            val newConfig = config.copy(
                unitType = unit
            )
            configManager.updateConfig(newConfig)
        }
    }

    /**
     * Only the enabled flag changes; the stored retractStop distance is left as it is.
     */
    fun saveRetractStopEnabled(enabled: Boolean) {
        viewModelScope.launch {
            val config = configManager.configFlow.first()
            val newConfig = config.copy(
                retractStopEnabled = enabled
            )
            configManager.updateConfig(newConfig)
        }
    }
}
