/*
 * Each property holds a composable lambda that takes a Koin Scope and a typed route object, and
 * renders the screen, sheet, dialog or popup for that route. Where the lambda reads route fields,
 * it passes them straight through as parameters. Most lambdas resolve Navigator from the scope
 * only when a dismiss or back callback fires, so composing the route does not query the container.
 * The media sheet opens the USB export route by packing the selected files into that route's
 * fields, and the export lambda reads those fields back. Every dialog route except device-connect
 * wraps its content in PipeCrawlerTheme and calls HideBar on the hosting View before showing the
 * dialog.
 */
package com.garnelio.robot.cctv.di

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalView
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
import com.garnelio.robot.cctv.ui.screens.frist.FirstScreen
import com.garnelio.robot.cctv.ui.screens.main.MainScreen
import com.garnelio.robot.cctv.ui.screens.main.dialog.CrackMeasureDialog
import com.garnelio.robot.cctv.ui.screens.main.dialog.DeformationMeasureDialog
import com.garnelio.robot.cctv.ui.screens.main.dialog.DeviceConnectDialog
import com.garnelio.robot.cctv.ui.screens.main.dialog.DiameterMeasureDialog
import com.garnelio.robot.cctv.ui.screens.main.dialog.EllipseMeasureDialog
import com.garnelio.robot.cctv.ui.screens.main.dialog.HelpInfoDialog
import com.garnelio.robot.cctv.ui.screens.main.dialog.HideBar
import com.garnelio.robot.cctv.ui.screens.main.dialog.LossAreaMeasureDialog
import com.garnelio.robot.cctv.ui.screens.main.dialog.MediaBottomSheet
import com.garnelio.robot.cctv.ui.screens.main.dialog.MediaFormatBottomSheet
import com.garnelio.robot.cctv.ui.screens.main.dialog.ProjectBottomSheet
import com.garnelio.robot.cctv.ui.screens.main.dialog.SettingBottomSheet
import com.garnelio.robot.cctv.ui.screens.main.dialog.UsbExportDialog
import com.garnelio.robot.cctv.ui.screens.main.dialog.WaterLevelMeasurementDialog
import com.garnelio.robot.cctv.ui.screens.main.dialog.WaterMarkBottomSheet
import com.garnelio.robot.cctv.ui.screens.main.popup.CableIntensitySetPopup
import com.garnelio.robot.cctv.ui.screens.main.popup.CameraConfigWindow
import com.garnelio.robot.cctv.ui.screens.main.popup.DistanceSetPopup
import com.garnelio.robot.cctv.ui.screens.main.popup.FocusEventPopup
import com.garnelio.robot.cctv.ui.screens.main.popup.HeadRotationPopup
import com.garnelio.robot.cctv.ui.screens.main.popup.LightEventPopup
import com.garnelio.robot.cctv.ui.screens.main.popup.MeasurePopup
import com.garnelio.robot.cctv.ui.screens.main.popup.PositionFrequencyPopup
import com.garnelio.robot.pipecrawler.ui.theme.PipeCrawlerTheme
import org.koin.core.scope.Scope

// Composable content of each navigation route; every entry closes itself via Navigator.goBack().
object ComposableSingletonsConversationModule {

    /**
     * Navigator is resolved on each composition of this route and shared by MainScreen and its
     * onClick. Most other routes resolve it inside the callback instead.
     */
    val `lambdaMain`: @Composable (Scope, RouteMain) -> Unit = { scope, _ ->
        val navigator = scope.get<Navigator>()
        MainScreen(
            navigator = navigator,
            onClick = {
                navigator.goBack()
            },

            )
    }

    /**
     * Navigator is looked up only when onClick fires, not while composing. RouteMain is passed to
     * replace rather than navigate.
     */
    val lambdaFirst: @Composable (Scope, RouteFirst) -> Unit = { scope, route ->
        FirstScreen(
            onClick = {
                val navigator = scope.get<Navigator>()
                navigator.replace(RouteMain)
            },
        )
    }
    /**
     * The sheet's starting tab comes from route.tab, so each navigation to RouteSetSheet can open
     * a different tab. The Navigator lookup runs only when onDismiss fires.
     */
    val lambdaSetSheet: @Composable (Scope, RouteSetSheet) -> Unit = { scope, route ->
        val tab = route.tab
        SettingBottomSheet(
            initialTab = tab,
            onDismiss = {
                val navigator = scope.get<Navigator>()
                navigator.goBack()
            }
        )
    }

    /**
     * route.type is forwarded unchanged as the sheet's type. Closing the sheet pops it with
     * goBack, just like the settings sheet.
     */
    val lambdaProjectSheet: @Composable (Scope, RouteProjectSheet) -> Unit =
        { scope, route: RouteProjectSheet ->
            val type = route.type
            ProjectBottomSheet(
                type = type,
                onDismiss = {
                    val navigator = scope.get<Navigator>()
                    navigator.goBack()
                }
            )
        }

    /**
     * Navigator is resolved during composition here because both callbacks need it. Selected files
     * are joined with newline separators, so ["a.mp4", "b.jpg"] becomes "a.mp4\nb.jpg", and an
     * empty selection gives an empty string. Elements are converted with toString. The export
     * route is pushed with navigate and the sheet does not call goBack first. The target sub-path
     * is a fixed literal rather than anything taken from this route.
     */
    val lambdaMediaSheet: @Composable (Scope, RouteMediaSheet) -> Unit =
        { scope, route: RouteMediaSheet ->
            val navigator = scope.get<Navigator>()
            MediaBottomSheet(
                onExportFile = { files ->
                    navigator.navigate(
                        RouteUsbExportDialog(
                            filesCsv = files.joinToString("\n"),
                            targetSubPath = "Dsender",
                        )
                    )
                },
                onBack = { navigator.goBack() },
            )

        }
    /**
     * Reads no route fields. The only wiring is the dismiss callback, which resolves Navigator at
     * click time and goes back.
     */
    val lambdaMediaFormatSheet: @Composable (Scope, RouteMediaFormatSheet) -> Unit =
        { scope, route: RouteMediaFormatSheet ->
            MediaFormatBottomSheet(
                onDismiss = {
                    val navigator = scope.get<Navigator>()
                    navigator.goBack()
                }
            )
        }

    /**
     * Same shape as the media format sheet: no route data is read, and dismissal pops the route.
     */
    val lambdaWaterMarkSheet: @Composable (Scope, RouteWaterMarkSheet) -> Unit =
        { scope, route: RouteWaterMarkSheet ->
            WaterMarkBottomSheet(
                onDismiss = {
                    val navigator = scope.get<Navigator>()
                    navigator.goBack()
                }
            )
        }

    /**
     * The dialog is wrapped in PipeCrawlerTheme. Unlike the other dialog routes here, it does not
     * read LocalView or call HideBar.
     */
    val lambdaDeviceConnectDialog: @Composable (Scope, RouteDeviceConnectDialog) -> Unit =
        { scope, route ->
            PipeCrawlerTheme {
                DeviceConnectDialog(
                    onDismiss = {
                        val navigator = scope.get<Navigator>()
                        navigator.goBack()
                    }
                )
            }
        }

    /**
     * The first of the dialog routes that hide the bar. It has no route parameters; the route type
     * only selects which lambda runs.
     */
    val lambdaHelpDialog: @Composable (Scope, RouteHelpDialog) -> Unit =
        { scope, route ->
            PipeCrawlerTheme {
                // LocalView is a CompositionLocal, so it can only be read here inside the
                // composable body, not inside the onDismiss callback.
                val view = LocalView.current
                // The call sits directly in the composable body and not in an effect, so it runs
                // again on every recomposition of this route, not just once when the dialog opens.
                view.HideBar()

                // The dialog is composed after HideBar has already run in the same pass.
                HelpInfoDialog(
                    onDismiss = {
                        val navigator = scope.get<Navigator>()
                        navigator.goBack()
                    }
                )
            }
        }

    /**
     * Same theme, HideBar and dialog order as the help route. Here the dialog is the water-level
     * measurement one.
     */
    val lambdaWaterLevelMeasureDialog: @Composable (Scope, RouteWaterLevelMeasureDialog) -> Unit =
        { scope, route ->
            PipeCrawlerTheme {
                // The View is read inside the theme block, so it comes from the same composition
                // the dialog is placed in.
                val view = LocalView.current
                view.HideBar()
                WaterLevelMeasurementDialog(
                    onDismiss = {
                        val navigator = scope.get<Navigator>()
                        navigator.goBack()
                    }
                )
            }
        }

    /**
     * The diameter measurement route follows the help dialog pattern. Nothing from
     * RouteDiameterMeasureDialog is read.
     */
    val lambdaDiameterMeasureDialog: @Composable (Scope, RouteDiameterMeasureDialog) -> Unit =
        { scope, route ->
            PipeCrawlerTheme {
                // Same View lookup as the other measurement dialogs. This View is the receiver of
                // the HideBar extension call that follows.
                val view = LocalView.current
                view.HideBar()

                DiameterMeasureDialog(
                    onDismiss = {
                        val navigator = scope.get<Navigator>()
                        navigator.goBack()
                    }
                )
            }
        }

    /**
     * The crack measurement route uses the same wrapper. Its dialog gets only a dismiss callback.
     */
    val lambdaCrackMeasureDialog: @Composable (Scope, RouteCrackMeasureDialog) -> Unit =
        { scope, route ->
            PipeCrawlerTheme {
                // Reading the View here ties HideBar to this composition, with no separate setup
                // step.
                val view = LocalView.current
                view.HideBar()
                CrackMeasureDialog(
                    onDismiss = {
                        val navigator = scope.get<Navigator>()
                        navigator.goBack()
                    }
                )
            }
        }

    /**
     * The deformation measurement route is another instance of the theme plus HideBar wrapper, and
     * it has no route fields.
     */
    val lambdaDeformationMeasureDialog: @Composable (Scope, RouteDeformationMeasureDialog) -> Unit =
        { scope, route ->
            PipeCrawlerTheme {
                // HideBar runs on each recomposition, as in the help dialog.
                val view = LocalView.current
                view.HideBar()
                DeformationMeasureDialog(
                    onDismiss = {
                        val navigator = scope.get<Navigator>()
                        navigator.goBack()
                    }
                )
            }
        }

    /**
     * The loss-area measurement route is wrapped the same way. Dismissal resolves Navigator lazily
     * and pops the route.
     */
    val lambdaLossAreaMeasureDialog: @Composable (Scope, RouteLossAreaMeasureDialog) -> Unit =
        { scope, route ->
            PipeCrawlerTheme {
                // Same View lookup. If this block is left out, HideBar has no receiver.
                val view = LocalView.current
                view.HideBar()
                LossAreaMeasureDialog(
                    onDismiss = {
                        val navigator = scope.get<Navigator>()
                        navigator.goBack()
                    }
                )
            }
        }

    /**
     * The ellipse measurement route is the last of the measurement dialogs sharing this wrapper.
     */
    val lambdaEllipseMeasureDialog: @Composable (Scope, RouteEllipseMeasureDialog) -> Unit =
        { scope, route ->
            PipeCrawlerTheme {
                // The View is read inside PipeCrawlerTheme, matching the order used by the other
                // measurement routes.
                val view = LocalView.current
                view.HideBar()
                EllipseMeasureDialog(
                    onDismiss = {
                        val navigator = scope.get<Navigator>()
                        navigator.goBack()
                    }
                )
            }
        }

    /**
     * The only dialog route that reads route fields. Both fields are filled by lambdaMediaSheet
     * when the user exports files.
     */
    val lambdaUsbExportDialog: @Composable (Scope, RouteUsbExportDialog) -> Unit =
        { scope, route ->
            PipeCrawlerTheme {
                // HideBar runs before the route fields are read, but neither step depends on the
                // other.
                val view = LocalView.current
                view.HideBar()
                // Arrives as the newline-joined string built in lambdaMediaSheet, for example
                // "a.mp4\nb.jpg". It is passed on as one string without being split.
                val filesCsv = route.filesCsv
                // When the media sheet opens this route, the value is its fixed sub-path literal.
                val targetSubPath = route.targetSubPath
                // Receives the route's two fields plus a dismiss callback that returns to the
                // previous route.
                UsbExportDialog(
                    filesCsv = filesCsv,
                    targetSubPath = targetSubPath,
                    onDismiss = {
                        val navigator = scope.get<Navigator>()
                        navigator.goBack()
                    }
                )
            }
        }

    /**
     * This window takes onBack instead of onDismiss. It still ends in goBack, with Navigator
     * resolved at click time.
     */
    val lambdaCameraConfigPop: @Composable (Scope, RouteCameraConfigPop) -> Unit =
        { scope, route ->
            CameraConfigWindow(
                onBack = {
                    val navigator = scope.get<Navigator>()
                    navigator.goBack()
                }
            )
        }
    /**
     * The head rotation popup has no theme wrapper and no HideBar call. It is composed directly
     * with a lazily resolved goBack.
     */
    val lambdaHeadRotationPop: @Composable (Scope, RouteHeadRotationPop) -> Unit =
        { scope, route ->
            HeadRotationPopup(
                onDismiss = {
                    val navigator = scope.get<Navigator>()
                    navigator.goBack()
                }
            )
        }
    /**
     * The focus popup uses the same popup pattern: no route data is read and no theme is applied
     * here.
     */
    val lambdaFocusEventPop: @Composable (Scope, RouteFocusEventPop) -> Unit =
        { scope, route ->
            FocusEventPopup(
                onDismiss = {
                    val navigator = scope.get<Navigator>()
                    navigator.goBack()
                }
            )
        }
    /**
     * Like the camera config window, this popup's callback parameter is onBack rather than
     * onDismiss.
     */
    val lambdaLightEventPop: @Composable (Scope, RouteLightEventPop) -> Unit =
        { scope, route ->
            LightEventPopup(
                onBack = {
                    val navigator = scope.get<Navigator>()
                    navigator.goBack()
                }
            )
        }
    /**
     * MeasurePopup receives the navigator positionally as well as an onDismiss callback. The callback
     * repeats the lookup on the same scope rather than reusing the outer value.
     */
    val lambdaMeasurePop: @Composable (Scope, RouteMeasurePop) -> Unit =
        { scope, route ->
            val navigator = scope.get<Navigator>()
            MeasurePopup(
               navigator,
                onDismiss = {
                    val navigator = scope.get<Navigator>()
                    navigator.goBack()
                }
            )
        }
    /**
     * The position-frequency popup reads nothing from RoutePositionPop. Dismissal pops the route.
     */
    val lambdaPositionPop: @Composable (Scope, RoutePositionPop) -> Unit =
        { scope, route ->
            PositionFrequencyPopup(
                onDismiss = {
                    val navigator = scope.get<Navigator>()
                    navigator.goBack()
                }
            )
        }

    /**
     * The cable intensity popup follows the same pattern. Navigator is looked up only when
     * onDismiss fires.
     */
    val lambdaCableSetPop: @Composable (Scope, RouteCableSetPop) -> Unit =
        { scope, route ->
            CableIntensitySetPopup(
                onDismiss = {
                    val navigator = scope.get<Navigator>()
                    navigator.goBack()
                }
            )
        }
    /**
     * route.disType is forwarded as the popup's type, so a single popup composable serves every
     * distance type the route can carry.
     */
    val lambdaDistancePopup: @Composable (Scope, RouteDistancePopup) -> Unit =
        { scope, route ->
            DistanceSetPopup(
                type = route.disType,
                onDismiss = {
                    val navigator = scope.get<Navigator>()
                    navigator.goBack()
                }
            )
        }

}
