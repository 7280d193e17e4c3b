/*
 * Registers the app's view models with the Koin container so screens can obtain them by type. Each
 * viewModel block is a factory. When a screen asks for that view model, Koin runs the block and
 * resolves every constructor dependency with get from definitions declared in other modules. It
 * then builds a new instance, which the screen's ViewModelStore keeps. Those modules must be
 * loaded together with this one before any screen requests a view model, or the lookup fails at
 * that moment rather than at startup.
 */
package org.koin.ksp.generated

import com.garnelio.robot.cctv.data.local.ApkUpdateScanner
import com.garnelio.robot.cctv.data.local.ConfigManager
import com.garnelio.robot.cctv.data.local.GamepadManager
import com.garnelio.robot.cctv.data.local.StorageManager
import com.garnelio.robot.cctv.data.local.TelemetryCsvExporter
import com.garnelio.robot.cctv.data.local.TelemetryRecorder
import com.garnelio.robot.cctv.data.local.dao.GarnelioDao
import com.garnelio.robot.cctv.data.repository.SewerAiRepository
import com.garnelio.robot.cctv.di.ViewModelModule
import com.garnelio.robot.cctv.ui.screens.main.MainViewModel
import com.garnelio.robot.cctv.ui.screens.main.dialog.CrackMeasureViewModel
import com.garnelio.robot.cctv.ui.screens.main.dialog.DeformationMeasureViewModel
import com.garnelio.robot.cctv.ui.screens.main.dialog.DeviceConnectViewModel
import com.garnelio.robot.cctv.ui.screens.main.dialog.DiameterMeasureViewModel
import com.garnelio.robot.cctv.ui.screens.main.dialog.EllipseMeasureViewModel
import com.garnelio.robot.cctv.ui.screens.main.dialog.InspectionViewModel
import com.garnelio.robot.cctv.ui.screens.main.dialog.LossAreaMeasureViewModel
import com.garnelio.robot.cctv.ui.screens.main.dialog.MediaFormatViewModel
import com.garnelio.robot.cctv.ui.screens.main.dialog.MediaSheetViewModel
import com.garnelio.robot.cctv.ui.screens.main.dialog.SettingViewModel
import com.garnelio.robot.cctv.ui.screens.main.dialog.UsbExportViewModel
import com.garnelio.robot.cctv.ui.screens.main.dialog.WaterLevelMeasurementViewModel
import com.garnelio.robot.cctv.ui.screens.main.dialog.WaterMarkViewModel
import com.garnelio.robot.cctv.ui.screens.main.dialog.settings.CalibrationViewModel
import com.garnelio.robot.cctv.ui.screens.main.dialog.settings.ComponentsViewModel
import com.garnelio.robot.cctv.ui.screens.main.dialog.settings.ConnectionsViewModel
import com.garnelio.robot.cctv.ui.screens.main.dialog.settings.FirmwareUpgradeViewModel
import com.garnelio.robot.cctv.ui.screens.main.dialog.settings.LocalizationViewModel
import com.garnelio.robot.cctv.ui.screens.main.dialog.settings.MaintenanceViewModel
import com.garnelio.robot.cctv.ui.screens.main.dialog.settings.PreferencesViewModel
import com.garnelio.robot.cctv.ui.screens.main.popup.CableIntensityViewModel
import com.garnelio.robot.cctv.ui.screens.main.popup.CameraConfigViewModel
import com.garnelio.robot.cctv.ui.screens.main.popup.DistanceSetViewModel
import com.garnelio.robot.cctv.ui.screens.main.popup.MeasurePopupViewModel
import com.garnelio.robot.cctv.ui.screens.main.popup.PositionFrequencyViewModel
import com.garnelio.robot.pipecrawler.data.local.CctvEventManager
import org.koin.core.module.Module
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

/**
 * The receiver is never read; it only lets callers write ViewModelModule().module. Each read
 * returns a fresh Module, so loading it twice registers every definition twice.
 */
public val ViewModelModule.module: Module get() = com_garnelio_robot_cctv_di_ViewModelModule

// A new module instance is built on each access; every view model is a root-scope factory.
public val com_garnelio_robot_cctv_di_ViewModelModule: Module get() = module {
        // The underscore discards any parametersOf values a caller passes, so all inputs come from
        // the container. Named arguments keep each dependency bound to its parameter whatever the
        // constructor's order.
        viewModel { _ ->
                CalibrationViewModel(gamepadManager = get<GamepadManager>(),configManager = get<ConfigManager>(),cctvManager = get<CctvEventManager>())
            }
        // Arguments are resolved left to right when the view model is created. If GarnelioDao has
        // no definition, Koin throws NoBeanDefFoundException the first time this view model is
        // requested, not when the module loads.
        viewModel { _ ->
                ComponentsViewModel(cctvManager = get<CctvEventManager>(),garnelioDao = get<GarnelioDao>(),configManager = get<ConfigManager>())
            }
        // Whether the ConfigManager and GamepadManager passed here are the same objects other
        // entries receive depends on how those types are declared elsewhere; this block only looks
        // them up.
        viewModel { _ ->
                ConnectionsViewModel(configManager = get<ConfigManager>(),gamepadManager = get<GamepadManager>(),dao = get<GarnelioDao>())
            }
        // Needs only the CctvEventManager, so it resolves as long as that one definition exists.
        viewModel { _ ->
                FirmwareUpgradeViewModel(cctvEventManager = get<CctvEventManager>())
            }
        viewModel { _ ->
                LocalizationViewModel(configManager = get<ConfigManager>(),gamepadManager = get<GamepadManager>())
            }
        // ApkUpdateScanner is required here and by MainViewModel, so its single definition must
        // serve both.
        viewModel { _ ->
                MaintenanceViewModel(configManager = get<ConfigManager>(),apkUpdateScanner = get<ApkUpdateScanner>())
            }
        viewModel { _ ->
                PreferencesViewModel(configManager = get<ConfigManager>(),gamepadManager = get<GamepadManager>(),cctvEventManager = get<CctvEventManager>())
            }
        // The crack, deformation and loss-area measurement entries all take the same pair, gamepad
        // and configuration.
        viewModel { _ ->
                CrackMeasureViewModel(gamepadManager = get<GamepadManager>(),configManager = get<ConfigManager>())
            }
        viewModel { _ ->
                DeformationMeasureViewModel(gamepadManager = get<GamepadManager>(),configManager = get<ConfigManager>())
            }
        // Needs only the DAO, so it can be built without any manager definitions present.
        viewModel { _ ->
                DeviceConnectViewModel(dao = get<GarnelioDao>())
            }
        viewModel { _ ->
                DiameterMeasureViewModel(cctvManager = get<CctvEventManager>(),configManager = get<ConfigManager>(),gamepadManager = get<GamepadManager>())
            }
        // Takes only GamepadManager, like the water-level and measure-popup entries below.
        viewModel { _ ->
                EllipseMeasureViewModel(gamepadManager = get<GamepadManager>())
            }
        // This is the only entry that needs SewerAiRepository. If that definition is missing, only
        // this view model fails to build and the rest still resolve.
        viewModel { _ ->
                InspectionViewModel(dBao = get<GarnelioDao>(),gamepadManager = get<GamepadManager>(),repository = get<SewerAiRepository>(),configManager = get<ConfigManager>())
            }
        viewModel { _ ->
                LossAreaMeasureViewModel(gamepadManager = get<GamepadManager>(),configManager = get<ConfigManager>())
            }
        viewModel { _ ->
                MediaFormatViewModel(configManager = get<ConfigManager>())
            }
        // Takes no constructor arguments, so it resolves even when none of the other modules are
        // loaded.
        viewModel { _ ->
                MediaSheetViewModel()
            }
        viewModel { _ ->
                SettingViewModel(configManager = get<ConfigManager>())
            }
        // StorageManager is used by this entry and MainViewModel only.
        viewModel { _ ->
                UsbExportViewModel(storageManager = get<StorageManager>())
            }
        viewModel { _ ->
                WaterLevelMeasurementViewModel(gamepadManager = get<GamepadManager>())
            }
        // Needs four lookups: the DAO, the configuration, CCTV events and the gamepad.
        viewModel { _ ->
                WaterMarkViewModel(dBao = get<GarnelioDao>(),configManager = get<ConfigManager>(),cctvManager = get<CctvEventManager>(),gamepadManager = get<GamepadManager>())
            }
        viewModel { _ ->
                CableIntensityViewModel(configManager = get<ConfigManager>(),gamepadManager = get<GamepadManager>(),cctvManager = get<CctvEventManager>())
            }
        // Takes the same configuration and CCTV-event pair as the distance-set entry below.
        viewModel { _ ->
                CameraConfigViewModel(configManager = get<ConfigManager>(),cctvManager = get<CctvEventManager>())
            }
        viewModel { _ ->
                DistanceSetViewModel(configManager = get<ConfigManager>(),cctvManager = get<CctvEventManager>())
            }
        viewModel { _ ->
                MeasurePopupViewModel(gamepadManager = get<GamepadManager>())
            }
        viewModel { _ ->
                PositionFrequencyViewModel(configManager = get<ConfigManager>())
            }
        // Has the widest dependency set, eight lookups, including TelemetryRecorder and
        // TelemetryCsvExporter, which no other entry uses. Any one missing definition stops the
        // main screen's view model from being created.
        viewModel { _ ->
                MainViewModel(configManager = get<ConfigManager>(),storageManager = get<StorageManager>(),gamepadManager = get<GamepadManager>(),cctvManager = get<CctvEventManager>(),dBao = get<GarnelioDao>(),telemetryRecorder = get<TelemetryRecorder>(),telemetryCsvExporter = get<TelemetryCsvExporter>(),apkUpdateScanner = get<ApkUpdateScanner>())
            }
}
