/*
 * Builds a Koin module that, inside an activity-retained scope, supplies one shared Navigator and
 * registers a navigation3 entry for each route type. Each entry pairs a route class with its
 * composable content and, for every route except RouteMain and RouteFirst, with metadata. That
 * metadata marks the route for the bottom-sheet, dialog or popup scene strategy. A route resolved
 * from this scope is drawn by whichever strategy its metadata names.
 */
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
 * The opt-in is required because activityRetainedScope and the navigation DSL are marked
 * KoinExperimentalAPI, and using them without it is a compile error.
 */
@OptIn(KoinExperimentalAPI::class)
val conversationModule =
    module {

        // Definitions in this scope live as long as the activity-retained lifecycle, so they
        // survive configuration changes such as rotation, unlike a plain activity scope.
        activityRetainedScope {
            // Scoped rather than factory means every lookup within one retained scope gets the
            // same Navigator, so all entries below read and change the same back stack.
            scoped {
                // RouteMain is the only argument the Navigator receives here, and it is the same
                // route the first entry registers.
                Navigator(
                    RouteMain
                )
            }
            // Each route's content stands in ComposableSingletonsConversationModule.
            navigation<RouteMain> { ComposableSingletonsConversationModule.lambdaMain(this, it) }

            // This is the only entry here that moves forward, replacing itself with RouteMain. Every
            // sheet, dialog and popup below closes by going back.
            navigation<RouteFirst> { ComposableSingletonsConversationModule.lambdaFirst(this, it) }

            // Five sheets, from here down to RouteWaterMarkSheet, carry the same metadata, so
            // BottomSheetSceneStrategy shows each of them full screen. Giving one sheet a
            // different look means changing only its own metadata call.
            navigation<RouteSetSheet>(
                metadata = BottomSheetSceneStrategy.bottomSheet(fullScreen = true),
            ) { ComposableSingletonsConversationModule.lambdaSetSheet(this, it) }

            // The project sheet uses the same full-screen bottom-sheet metadata as the settings
            // sheet above.
            navigation<RouteProjectSheet>(
                metadata = BottomSheetSceneStrategy.bottomSheet(fullScreen = true),
            ) { ComposableSingletonsConversationModule.lambdaProjectSheet(this, it) }

            navigation<RouteMediaSheet>(
                metadata = BottomSheetSceneStrategy.bottomSheet(fullScreen = true),
            ) { ComposableSingletonsConversationModule.lambdaMediaSheet(this, it) }

            // The media-format sheet is registered separately from the media sheet, so each has
            // its own entry with identical sheet metadata.
            navigation<RouteMediaFormatSheet>(
                metadata = BottomSheetSceneStrategy.bottomSheet(fullScreen = true),
            ) { ComposableSingletonsConversationModule.lambdaMediaFormatSheet(this, it) }

            navigation<RouteWaterMarkSheet>(
                metadata = BottomSheetSceneStrategy.bottomSheet(fullScreen = true),
            ) { ComposableSingletonsConversationModule.lambdaWaterMarkSheet(this, it) }

            // usePlatformDefaultWidth = false stops the platform from capping the dialog's width,
            // so the content sets its own size. decorFitsSystemWindows = false lets the dialog
            // window extend under the system bars, which leaves inset handling to the content.
            navigation<RouteDeviceConnectDialog>(
                metadata = DialogSceneStrategy.dialog(
                    DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
                ),
            ) { ComposableSingletonsConversationModule.lambdaDeviceConnectDialog(this, it) }
            // Each dialog builds its own DialogProperties instance. Editing one entry's flags
            // leaves the other eight dialogs unchanged.
            navigation<RouteHelpDialog>(
                metadata = DialogSceneStrategy.dialog(
                    DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
                ),
            ) { ComposableSingletonsConversationModule.lambdaHelpDialog(this, it) }

            // Six measurement dialogs follow, from water level to ellipse, and all use the same
            // edge-to-edge, unconstrained-width dialog settings.
            navigation<RouteWaterLevelMeasureDialog>(
                metadata = DialogSceneStrategy.dialog(
                    DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
                ),
            ) { ComposableSingletonsConversationModule.lambdaWaterLevelMeasureDialog(this, it) }
            navigation<RouteDiameterMeasureDialog>(
                metadata = DialogSceneStrategy.dialog(
                    DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
                ),
            ) { ComposableSingletonsConversationModule.lambdaDiameterMeasureDialog(this, it) }
            // Crack measurement is routed the same way as the other measurement dialogs, as a
            // DialogSceneStrategy dialog.
            navigation<RouteCrackMeasureDialog>(
                metadata = DialogSceneStrategy.dialog(
                    DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
                ),
            ) { ComposableSingletonsConversationModule.lambdaCrackMeasureDialog(this, it) }
            navigation<RouteDeformationMeasureDialog>(
                metadata = DialogSceneStrategy.dialog(
                    DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
                ),
            ) { ComposableSingletonsConversationModule.lambdaDeformationMeasureDialog(this, it) }
            // The loss-area dialog shares the identical properties, so it also draws under the
            // system bars.
            navigation<RouteLossAreaMeasureDialog>(
                metadata = DialogSceneStrategy.dialog(
                    DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
                ),
            ) { ComposableSingletonsConversationModule.lambdaLossAreaMeasureDialog(this, it) }
            navigation<RouteEllipseMeasureDialog>(
                metadata = DialogSceneStrategy.dialog(
                    DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
                ),
            ) { ComposableSingletonsConversationModule.lambdaEllipseMeasureDialog(this, it) }
            // USB export is the last dialog entry and uses the same settings as the measurement
            // dialogs.
            navigation<RouteUsbExportDialog>(
                metadata = DialogSceneStrategy.dialog(
                    DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
                ),
            ) { ComposableSingletonsConversationModule.lambdaUsbExportDialog(this, it) }

            // popup() with no argument gives PopupSceneStrategy's default properties. Every popup
            // entry from here on is called this way, except RouteDistancePopup, which passes its
            // own PopupProperties.
            navigation<RouteCameraConfigPop>(
                metadata = PopupSceneStrategy.popup(),
            ) { ComposableSingletonsConversationModule.lambdaCameraConfigPop(this, it) }
            // The head-rotation popup uses the same default popup metadata as the camera-config
            // popup.
            navigation<RouteHeadRotationPop>(
                metadata = PopupSceneStrategy.popup(),
            ) { ComposableSingletonsConversationModule.lambdaHeadRotationPop(this, it) }
            // The focus-event and light-event popups are registered one after the other with
            // identical default metadata.
            navigation<RouteFocusEventPop>(
                metadata = PopupSceneStrategy.popup(),
            ) { ComposableSingletonsConversationModule.lambdaFocusEventPop(this, it) }
            navigation<RouteLightEventPop>(
                metadata = PopupSceneStrategy.popup(),
            ) { ComposableSingletonsConversationModule.lambdaLightEventPop(this, it) }

            // Measure, position and cable-set popups also use default properties, so only
            // RouteDistancePopup differs from them in how it is placed.
            navigation<RouteMeasurePop>(
                metadata = PopupSceneStrategy.popup(),
            ) { ComposableSingletonsConversationModule.lambdaMeasurePop(this, it) }
            navigation<RoutePositionPop>(
                metadata = PopupSceneStrategy.popup(),
            ) { ComposableSingletonsConversationModule.lambdaPositionPop(this, it) }
            // The cable-set popup is the last entry that uses the default popup() call.
            navigation<RouteCableSetPop>(
                metadata = PopupSceneStrategy.popup(),
            ) { ComposableSingletonsConversationModule.lambdaCableSetPop(this, it) }
            // With clippingEnabled off, Compose may place this popup partly outside the screen
            // bounds instead of shifting it to fit.
            navigation<RouteDistancePopup>(
                metadata = PopupSceneStrategy.popup(
                    PopupProperties(clippingEnabled = false)
                ),
            ) { ComposableSingletonsConversationModule.lambdaDistancePopup(this, it) }
        }
    }
