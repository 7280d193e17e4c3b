/*
 * Builds the dialog body inside a ConstraintLayout scope: an optional title, an edit field that is
 * always shown, and optional cancel and confirm buttons, each tied to a constraint reference. Each
 * optional piece is composed only when its text is non-null, and the constraint helpers receive
 * null for any piece that is absent. When a countdown is given, the cancel label shows the
 * remaining value, and an effect that drives the value is launched once. After composing, a
 * SideEffect hands the scope, start, end and channel to syncLayoutState.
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.Ref
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.garnelio.robot.cctv.ui.screens.main.popup.ActionButton
import com.garnelio.robot.pipecrawler.ui.theme.Charcoal
import com.garnelio.robot.pipecrawler.ui.theme.DustyRose
import kotlinx.coroutines.channels.Channel

/**
 * Lambda that defines the input dialog's layout with ConstraintLayout.
 */
internal class InputDialogConstraintContent(
    private val contentTracker: MutableState<Unit>,
    private val compositionSource: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val channel: Channel<Unit>,
    private val start: MutableState<Float>,
    private val end: MutableState<Float>,
    private val dialogTitle: String?,
    private val inputText: String?,
    @param:StringRes private val confirmText: Int?,
    @param:StringRes private val cancelText: Int?,
    private val onValueChange: (String) -> Unit,
    private val countDown: Int?,
    private val onDismissRequest: () -> Unit,
    private val onConfirmation: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // This writes the state on every composition, but the value is always Unit, so whether
        // readers are notified depends on the equality policy the state was created with.
        contentTracker.value = Unit
        // Only an Unknown source is switched to Content; any other value set earlier is kept.
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }
        // The scope is reset before createRefs so that references from earlier compositions are
        // not carried into this pass.
        scope.reset()
        with(scope) {
            // All four references are created every time, even when the title or a button is
            // skipped; unused ones are simply never attached.
            val (title, editText, cancelButton, confirmButton) = scope.createRefs()
            // Without a title, no Text is composed, and inputConstraint receives null for
            // titleTextId.
            dialogTitle?.let { text ->
                Text(
                    modifier = Modifier
                        .constrainAs(title) { titleConstraint(editText) }
                        .padding(horizontal = 10.dp)
                        .wrapContentSize(align = Alignment.Center),
                    text = text,
                    color = Charcoal,
                    fontSize = 38.sp,
                    textAlign = TextAlign.Center,
                )
            }
            // The edit field is always composed, and a null inputText shows as an empty field.
            EditText(
                modifier = Modifier
                    .padding(horizontal = 80.dp)
                    .height(60.dp)
                    .fillMaxWidth()
                    .constrainAs(editText) {
                        // Each id is passed only when its element exists; for example, a dialog
                        // with a cancel text but no confirm text passes confirmButtonId = null.
                        inputConstraint(
                            titleTextId = if (dialogTitle != null) title else null,
                            confirmButtonId = if (confirmText != null) confirmButton else null,
                            cancelButtonId = if (cancelText != null) cancelButton else null,
                        )
                    }
                    .padding(horizontal = 10.dp)
                    .wrapContentSize(align = Alignment.Center),
                text = inputText ?: "",
                clear = true,
                onValueChange = inputChangeHandler(onValueChange),
            )
            // The cancel button and its countdown exist only when cancelText is set.
            cancelText?.let { text ->
                val countDownState = remember { mutableIntStateOf(countDown ?: 0) }
                val textStr = stringResource(id = text)
                // With a countdown of 5 the label reads like "Cancel(5)", with the 5 bold, 1.1
                // times the current font size and in DustyRose.
                val annotated: AnnotatedString = if (countDown == null) {
                    // Without a countdown, the label is the plain string with no number.
                    AnnotatedString(textStr)
                } else {
                    buildAnnotatedString {
                        append(textStr)
                        append("(")
                        withStyle(
                            style = SpanStyle(
                                color = DustyRose,
                                fontSize = LocalTextStyle.current.fontSize * 1.1f,
                                fontWeight = FontWeight.ExtraBold,
                            ),
                        ) {
                            // Reading intValue here makes the label recompose on each tick, e.g.
                            // from "(5)" to "(4)".
                            append(countDownState.intValue.toString())
                        }
                        append(")")
                    }
                }

                ActionButton(
                    modifier = Modifier
                        .constrainAs(cancelButton) {
                            cancelButtonConstraint(
                                inputTextId = editText,
                                confirmTextId = if (confirmText != null) confirmButton else null,
                            )
                        }
                        .size(194.dp, 54.dp),
                    text = annotated,
                    onClick = cancelButtonAction(
                        onDismissRequest = onDismissRequest,
                    ),
                )
                if (countDown != null) {
                    // With key Unit, the effect starts once and is not restarted when countDown
                    // changes; it is cancelled when this branch leaves composition.
                    LaunchedEffect(key1 = Unit) {
                        countDownEffect(
                            countdown = countDown,
                            countDown = countDownState,
                            onDismissRequest = onDismissRequest,
                        )
                    }
                }
            }
            // The confirm button is composed only when confirmText is set, and it is constrained
            // against the cancel button only when that button exists.
            confirmText?.let { text ->
                ActionButton(
                    modifier = Modifier
                        .constrainAs(confirmButton) { confirmButtonConstraint(cancelButtonId = if (cancelText != null) cancelButton else null) }
                        .size(194.dp, 54.dp),
                    text = stringResource(id = text),
                    onClick = confirmButtonAction(
                        onConfirm = onConfirmation,
                        onDismissRequest = onDismissRequest,
                    ),
                )
            }
        }
        // SideEffect runs after each successful composition, so syncLayoutState works with the
        // references created in this pass.
        SideEffect(
            syncLayoutState(scope = scope, start = start, end = end, channel = channel),
        )
    }
}
