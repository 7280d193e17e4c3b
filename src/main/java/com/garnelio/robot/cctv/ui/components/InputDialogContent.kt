/*
 * Lays out an input dialog inside a ConstraintLayout scope from four references: an optional
 * title, an edit field, an optional cancel button and an optional confirm button. The title sits
 * above the field and the buttons below it; when both buttons are present they are linked to each
 * other as a row. If countDown is given, the cancel label shows the remaining seconds. A one-time
 * effect lowers that number each second and then calls onDismissRequest. Confirm calls
 * onConfirmation and then onDismissRequest.
 */
package com.garnelio.robot.cctv.ui.components

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.garnelio.robot.cctv.ui.screens.main.popup.ActionButton
import com.garnelio.robot.pipecrawler.ui.theme.Charcoal
import com.garnelio.robot.pipecrawler.ui.theme.DustyRose
import kotlinx.coroutines.delay

@Composable
internal fun ConstraintLayoutScope.InputDialogContent(
    dialogTitle: String?,
    inputText: String?,
    @StringRes
    confirmText: Int?,
    @StringRes
    cancelText: Int?,
    onValueChange: (String) -> Unit,
    countDown: Int?,
    onDismissRequest: () -> Unit,
    onConfirmation: () -> Unit
) {
    val scope = this
    // The four references are used as follows: resolvedSubTitle places the title, divider the edit
    // field, nextButton the cancel button and callButton the confirm button.
    val patientEducation = scope.createRefs()
    val resolvedSubTitle = patientEducation.component1()
    val divider = patientEducation.component2()
    val nextButton = patientEducation.component3()
    val callButton = patientEducation.component4()
    with(scope) {
        if (dialogTitle != null) {
            val str = dialogTitle
            Text(
                text = str,
                modifier = Modifier
                    .constrainAs(resolvedSubTitle) {
                        start.linkTo(parent.start)
                        end.linkTo(parent.end)
                        bottom.linkTo(divider.top)
                    }
                    .padding(horizontal = 10.dp)
                    .wrapContentSize(Alignment.Center),
                color = Charcoal,
                fontSize = 38.sp,
                textAlign = TextAlign.Center
            )
        }
        EditText(
            modifier = Modifier
                .padding(horizontal = 80.dp)
                .height(60.dp)
                .fillMaxWidth()
                .constrainAs(divider) {
                    // Without a title the field anchors to the parent top, so it never links to a
                    // reference that was not placed.
                    top.linkTo(if (dialogTitle != null) resolvedSubTitle.bottom else parent.top)
                    bottom.linkTo(
                        when {
                            confirmText != null -> callButton.top
                            cancelText != null -> nextButton.top
                            else -> parent.bottom
                        }
                    )
                    start.linkTo(parent.start)
                    end.linkTo(parent.end)
                }
                .padding(horizontal = 10.dp)
                .wrapContentSize(Alignment.Center),
            text = inputText ?: "",
            onValueChange = remember(onValueChange) { InputFieldChangeHandler(onValueChange) }
        )
        run {
            if (cancelText != null) {
                val intValue = cancelText
                // The remember has no key, so the start value is kept across recompositions and a
                // later change to countDown does not reset it. A null countDown starts the value
                // at 0.
                val countdown = remember {
                    mutableIntStateOf(countDown ?: 0)
                }
                // For a resource text "Close" and countDown 5, the label reads "Close(5)". The
                // number is drawn in DustyRose, extra bold, at 1.1 times the current font size.
                val buttonText: AnnotatedString = if (countDown != null) {
                    buildAnnotatedString {
                        this.append(stringResource(id = intValue))
                        this.append("(")
                        this.withStyle(
                            style = SpanStyle(
                                color = DustyRose,
                                fontSize = LocalTextStyle.current.fontSize * 1.1f,
                                fontWeight = FontWeight.ExtraBold
                            )
                        ) {
                            append(countdown.intValue.toString())
                        }
                        this.append(")")
                    }
                } else {
                    buildAnnotatedString {
                        append(stringResource(id = intValue))
                    }
                }
                ActionButton(
                    modifier = Modifier
                        .constrainAs(nextButton) {
                            // The cancel button has only a top link, so its vertical place follows
                            // the field rather than the parent bottom.
                            top.linkTo(divider.bottom)
                            start.linkTo(parent.start)
                            end.linkTo(if (confirmText != null) callButton.start else parent.end)
                        }
                        .size(194.dp, 54.dp),
                    text = buttonText,
                    onClick = { onDismissRequest() }
                )
                if (countDown != null) {
                    val duration = countDown
                    // Counts down once per second, then dismisses the dialog.
                    LaunchedEffect(key1 = Unit) {
                        // With duration 3 the label shows 2, 1 and 0 at one-second steps, and then
                        // dismissal follows. A duration of 0 or less runs no steps, so dismissal
                        // is immediate.
                        repeat(duration) {
                            delay(1000)
                            countdown.intValue--
                        }
                        onDismissRequest()
                    }
                }
            }
        }
        run {
            if (confirmText != null) {
                val intValue2 = confirmText
                ActionButton(
                    modifier = Modifier
                        .constrainAs(callButton) {
                            start.linkTo(if (cancelText != null) nextButton.end else parent.start)
                            end.linkTo(parent.end)
                            // Only the confirm button is pinned to the parent bottom; the field
                            // and the title stack upward from the button row.
                            bottom.linkTo(parent.bottom)
                        }
                        .size(194.dp, 54.dp),
                    text = stringResource(id = intValue2),
                    onClick = {
                        onConfirmation()
                        onDismissRequest()
                    }
                )
            }
        }
    }
}
