package com.garnelio.robot.cctv.di

import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.PopupProperties
import androidx.navigation3.scene.DialogSceneStrategy
import com.garnelio.robot.cctv.navigation.Navigator
import com.garnelio.robot.cctv.navigation.RouteCableSetPop
import com.garnelio.robot.cctv.navigation.RouteCameraConfigPop
import com.garnelio.robot.cctv.navigation.RouteCrackMeasureDialog
import com.garnelio.robot.cctv.navigation.RouteDeformationMeasureDialog
import com.garnelio.robot.cctv.navigation.RouteDeviceConnectDialog
import com.garnelio.robot.cctv.navigation.RouteDiameterMeasureDialog
import com.garnelio.robot.cctv.navigation.RouteDistancePopup
import com.garnelio.robot.cctv.navigation.RouteEllipseMeasureDialog
import com.garnelio.robot.cctv.navigation.RouteFirst
import com.garnelio.robot.cctv.navigation.RouteFocusEventPop
import com.garnelio.robot.cctv.navigation.RouteHeadRotationPop
import com.garnelio.robot.cctv.navigation.RouteHelpDialog
import com.garnelio.robot.cctv.navigation.RouteLightEventPop
import com.garnelio.robot.cctv.navigation.RouteLossAreaMeasureDialog
import com.garnelio.robot.cctv.navigation.RouteMain
import com.garnelio.robot.cctv.navigation.RouteMeasurePop
import com.garnelio.robot.cctv.navigation.RouteMediaFormatSheet
import com.garnelio.robot.cctv.navigation.RouteMediaSheet
import com.garnelio.robot.cctv.navigation.RoutePositionPop
import com.garnelio.robot.cctv.navigation.RouteProjectSheet
import com.garnelio.robot.cctv.navigation.RouteSetSheet
import com.garnelio.robot.cctv.navigation.RouteUsbExportDialog
import com.garnelio.robot.cctv.navigation.RouteWaterLevelMeasureDialog
import com.garnelio.robot.cctv.navigation.RouteWaterMarkSheet
import com.garnelio.robot.cctv.ui.screens.main.dialog.BottomSheetSceneStrategy
import com.garnelio.robot.cctv.ui.screens.main.popup.PopupSceneStrategy
import org.koin.androidx.scope.dsl.activityRetainedScope
import org.koin.core.annotation.KoinExperimentalAPI
import org.koin.dsl.module
import org.koin.dsl.navigation3.navigation

/**
 * The navigation { } entry DSL is marked KoinExperimentalAPI, so the opt-in is required for it to
 * compile.
 */
@OptIn(KoinExperimentalAPI::class)
val conversationModule =
    module {

        // Everything declared in activityRetainedScope, the Navigator and each navigation entry
        // alike, lives in the activity's retained scope. It survives configuration changes such as
        // rotation, so the back stack is kept rather than rebuilt.
        activityRetainedScope {
            // This is one Navigator per retained scope, with RouteMain as its only starting entry.
            // Any route shown must be registered with navigation<...> below, or there is no
            // content to render for it.
            scoped {
                Navigator(
                    RouteMain
                )
            }
            // A new empty eventId map is passed each time this entry's content is built, so
            // MainScreen starts with no event ids.
            navigation<RouteMain> {
                MainScreen(
                    eventId = hashMapOf(),
                    vm = ViewModelInjector.viewModel<MainVM>()
                )
            }

            // This is the only entry here that moves forward by pushing a route. Every sheet,
            // dialog and popup below closes by popping.
            navigation<RouteFirst> {
                TestFirst(
                    vm = ViewModelInjector.viewModel<TestScreenViewModel>(),
                    onNavClick = {
                        Navigator.push(RouteMain)
                    },
                )
            }

            // The metadata marks this entry for BottomSheetSceneStrategy with fullScreen set. It
            // only takes effect if that strategy is among the scene strategies used to display the
            // back stack.
            navigation<RouteSetSheet>(
                metadata = BottomSheetSceneStrategy.bottomSheet(fullScreen = true),
            ) {
                SetSheet(
                    onNavClick = {
                        Navigator.pop()
                    }
                )
            }

            navigation<RouteProjectSheet>(
                metadata = BottomSheetSceneStrategy.bottomSheet(fullScreen = true),
            ) {
                ProjectSheet(
                    onNavClick = {
                        Navigator.pop()
                    }
                )
            }

            navigation<RouteMediaSheet>(
                metadata = BottomSheetSceneStrategy.bottomSheet(fullScreen = true),
            ) {
                MediaSheet(
                    onNavClick = {
                        Navigator.pop()
                    }
                )
            }

            navigation<RouteMediaFormatSheet>(
                metadata = BottomSheetSceneStrategy.bottomSheet(fullScreen = true),
            ) {
                MediaFormatSheet(
                    onNavClick = {
                        Navigator.pop()
                    }
                )
            }

            navigation<RouteWaterMarkSheet>(
                metadata = BottomSheetSceneStrategy.bottomSheet(fullScreen = true),
            ) {
                WaterMarkSheet(
                    onNavClick = {
                        Navigator.pop()
                    }
                )
            }

            // Turning off usePlatformDefaultWidth lets the dialog content size itself instead of
            // taking the platform's narrow default width. Turning off decorFitsSystemWindows lets
            // it draw under the system bars, so the dialog content has to handle insets itself.
            navigation<RouteDeviceConnectDialog>(
                metadata = DialogSceneStrategy.dialog(
                    DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
                ),
            ) {
                // pop() removes the top entry, which is this dialog only while nothing has been
                // pushed above it.
                DeviceConnectDialog(
                    close = {
                        Navigator.pop()
                    }
                )
            }
            navigation<RouteHelpDialog>(
                metadata = DialogSceneStrategy.dialog(
                    DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
                ),
            ) {
                HelpDialog(
                    close = {
                        Navigator.pop()
                    }
                )
            }

            navigation<RouteWaterLevelMeasureDialog>(
                metadata = DialogSceneStrategy.dialog(
                    DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
                ),
            ) {
                WaterLevelMeasureDialog(
                    close = {
                        Navigator.pop()
                    }
                )
            }
            navigation<RouteDiameterMeasureDialog>(
                metadata = DialogSceneStrategy.dialog(
                    DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
                ),
            ) {
                DiameterMeasureDialog(
                    close = {
                        Navigator.pop()
                    }
                )
            }
            navigation<RouteCrackMeasureDialog>(
                metadata = DialogSceneStrategy.dialog(
                    DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
                ),
            ) {
                CrackMeasureDialog(
                    close = {
                        Navigator.pop()
                    }
                )
            }
            navigation<RouteDeformationMeasureDialog>(
                metadata = DialogSceneStrategy.dialog(
                    DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
                ),
            ) {
                DeformationMeasureDialog(
                    close = {
                        Navigator.pop()
                    }
                )
            }
            navigation<RouteLossAreaMeasureDialog>(
                metadata = DialogSceneStrategy.dialog(
                    DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
                ),
            ) {
                LossAreaMeasureDialog(
                    close = {
                        Navigator.pop()
                    }
                )
            }
            navigation<RouteEllipseMeasureDialog>(
                metadata = DialogSceneStrategy.dialog(
                    DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
                ),
            ) {
                EllipseMeasureDialog(
                    close = {
                        Navigator.pop()
                    }
                )
            }
            navigation<RouteUsbExportDialog>(
                metadata = DialogSceneStrategy.dialog(
                    DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
                ),
            ) {
                UsbExportDialog(
                    onNavClick = {
                        Navigator.pop()
                    }
                )
            }

            // popup() is called with no arguments here, so this entry uses PopupSceneStrategy's
            // default popup settings, unlike RouteDistancePopup.
            navigation<RouteCameraConfigPop>(
                metadata = PopupSceneStrategy.popup(),
            ) {
                CameraConfigPop(
                    onNavClick = {
                        Navigator.pop()
                    }
                )
            }
            navigation<RouteHeadRotationPop>(
                metadata = PopupSceneStrategy.popup(),
            ) {
                HeadRotationPop(
                    onNavClick = {
                        Navigator.pop()
                    }
                )
            }
            navigation<RouteFocusEventPop>(
                metadata = PopupSceneStrategy.popup(),
            ) {
                FocusEventPop(
                    onNavClick = {
                        Navigator.pop()
                    }
                )
            }
            navigation<RouteLightEventPop>(
                metadata = PopupSceneStrategy.popup(),
            ) {
                LightEventPop(
                    onNavClick = {
                        Navigator.pop()
                    }
                )
            }

            navigation<RouteMeasurePop>(
                metadata = PopupSceneStrategy.popup(),
            ) {
                MeasurePop(
                    onNavClick = {
                        Navigator.pop()
                    }
                )
            }
            navigation<RoutePositionPop>(
                metadata = PopupSceneStrategy.popup(),
            ) {
                PositionPop(
                    onNavClick = {
                        Navigator.pop()
                    }
                )
            }
            navigation<RouteCableSetPop>(
                metadata = PopupSceneStrategy.popup(),
            ) {
                CableSetPop(
                    onNavClick = {
                        Navigator.pop()
                    }
                )
            }
            // With clippingEnabled off, Compose may place this popup partly outside the screen
            // bounds instead of shifting it to fit. Unlike the other popups, it receives no
            // callback that pops the stack.
            navigation<RouteDistancePopup>(
                metadata = PopupSceneStrategy.popup(
                    PopupProperties(clippingEnabled = false)
                ),
            ) {
                DistancePopup()
            }
        }
    }
