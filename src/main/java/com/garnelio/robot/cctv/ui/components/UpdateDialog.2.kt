/*
 * Shows a modal update prompt that names the available version and offers a later and a now
 * button, laid out in a ConstraintLayout with fixed sizes and colours. Clicking outside does not
 * close it, and usePlatformDefaultWidth is off so that the fractional width and height in the
 * default modifier are measured against the window. Cancel only calls onDismissRequest. Confirm
 * calls onConfirmation and then onDismissRequest, so callers get a dismiss in both cases and
 * should not close the dialog again from onConfirmation.
 */
package com.garnelio.robot.cctv.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.constraintlayout.compose.ConstraintLayout

import com.garnelio.robot.cctv.ui.screens.main.popup.ActionButton
import com.garnelio.robot.pipecrawler.R
import com.garnelio.robot.pipecrawler.ui.theme.PipeCrawlerTheme
import com.garnelio.robot.pipecrawler.ui.theme.Charcoal
import com.garnelio.robot.pipecrawler.ui.theme.DarkSlateGrey
import com.garnelio.robot.pipecrawler.ui.theme.DustyRose
import com.garnelio.robot.pipecrawler.utils.ForwardGamepadEvents

/**
 * Displays a dialog prompting the user to decide whether to install an available app update or not.
 */
@Composable
fun UpdateDialog(
    versionName: String,
    modifier: Modifier = Modifier
        .fillMaxWidth(0.38f)
        .fillMaxHeight(0.3f),
    dialogTitle: String = stringResource(R.string.update_available_title),
    cancelText: Int = R.string.update_later,
    confirmText: Int = R.string.update_now,
    onDismissRequest: () -> Unit,
    onConfirmation: () -> Unit,
) = Dialog(
    onDismissRequest = onDismissRequest,
    properties = DialogProperties(
        dismissOnClickOutside = false,
        usePlatformDefaultWidth = false,
    ),
) {
    // The dialog content sits in its own window, so this is called on that window's view rather
    // than on the activity's view.
    LocalView.current.ForwardGamepadEvents()

    PipeCrawlerTheme {
        Surface(
            modifier = modifier,
            shape = RoundedCornerShape(10.dp),
            color = DarkSlateGrey,
            tonalElevation = 3.dp,
            shadowElevation = 3.dp,
            border = BorderStroke(2.dp, Color.Black),
        ) {
            ConstraintLayout(modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 0.dp, vertical = 30.dp)) {
                // Each of the four children gets one reference, and the constraints below link
                // them to one another by these names.
                val (
                    title,
                    message,
                    cancel,
                    confirm,
                ) = createRefs()

                Text(
                    modifier = Modifier
                        .constrainAs(title) {
                            top.linkTo(parent.top)
                            start.linkTo(parent.start)
                            end.linkTo(parent.end)
                            // Linking the title's bottom to the message's top, and the message's
                            // bottom to the confirm button's top, forms a vertical chain from the
                            // title through the message to the buttons, so the vertical space is
                            // shared among them.
                            bottom.linkTo(message.top)
                        }
                        .padding(horizontal = 10.dp, vertical = 0.dp)
                        .wrapContentSize(
                            align = Alignment.Center,
                            unbounded = false,
                        ),
                    text = dialogTitle,
                    color = Charcoal,
                    fontSize = 38.sp,
                    textAlign = TextAlign.Center,
                )

                // The message resource holds a "%1$s" placeholder that is replaced by the highlighted version name
                val messageTokens =
                    stringResource(R.string.update_available_message).split("%1\$s")
                // The text is rebuilt as the text before the placeholder, the styled version and
                // the text after it. For example, "Version %1$s is ready" splits into ["Version ",
                // " is ready"]. If the resource has no placeholder, there is only one token, so
                // the version is appended after the whole text and getOrElse(1) supplies an empty
                // string. Any text after a second placeholder is dropped.
                val fullMessage = buildAnnotatedString {
                    append(messageTokens.getOrElse(0) { "" })
                    // The size is taken from the ambient LocalTextStyle, not from the 28.sp passed
                    // to the Text below, so an ambient 16.sp gives 19.2.sp.
                    withStyle(
                        SpanStyle(
                            color = DustyRose,
                            fontSize = LocalTextStyle.current.fontSize * 1.2f,
                            fontWeight = FontWeight.ExtraBold,
                        ),
                    ) {
                        append(versionName)
                    }
                    append(messageTokens.getOrElse(1) { "" })
                }

                Text(
                    modifier = Modifier
                        .constrainAs(message) {
                            top.linkTo(title.bottom)
                            start.linkTo(parent.start)
                            end.linkTo(parent.end)
                            bottom.linkTo(confirm.top)
                        }
                        .padding(horizontal = 20.dp, vertical = 0.dp)
                        .wrapContentSize(
                            align = Alignment.Center,
                            unbounded = false,
                        ),
                    text = fullMessage,
                    color = Charcoal,
                    fontSize = 28.sp,
                    textAlign = TextAlign.Center,
                )

                ActionButton(
                    text = stringResource(cancelText),
                    modifier = Modifier
                        .constrainAs(cancel) {
                            // The 10.dp margin keeps the buttons apart from the message, and the
                            // bottom link pins the row within the parent's 30.dp vertical padding.
                            top.linkTo(message.bottom, margin = 10.dp)
                            bottom.linkTo(parent.bottom)
                            start.linkTo(parent.start)
                            // Cancel's end links to confirm's start and confirm's start links back
                            // to cancel's end, which makes a horizontal chain. With
                            // ConstraintLayout's default spread style, the two fixed-size buttons
                            // are spaced evenly across the width.
                            end.linkTo(confirm.start)
                        }
                        .size(194.dp, 54.dp),
                    onClick = onDismissRequest,
                )

                ActionButton(
                    text = stringResource(confirmText),
                    modifier = Modifier
                        .constrainAs(confirm) {
                            // Confirm has no bottom link of its own, so it takes its vertical
                            // position only from the top of cancel, which keeps both buttons on
                            // one row.
                            top.linkTo(cancel.top)
                            start.linkTo(cancel.end)
                            end.linkTo(parent.end)
                        }
                        .size(194.dp, 54.dp),
                    onClick = {
                        onConfirmation()
                        onDismissRequest()
                    },
                )
            }
        }
    }
}

/**
 * Renders the dialog with a fixed version and no-op callbacks, using the default strings and size.
 */
@Preview
@Composable
fun UpdateDialogPreview() {
    PipeCrawlerTheme {
        UpdateDialog(
            versionName = "1.2.3",
            onDismissRequest = {},
            onConfirmation = {},
        )
    }
}
