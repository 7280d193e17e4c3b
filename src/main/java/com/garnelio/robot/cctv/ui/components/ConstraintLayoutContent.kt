/*
 * Lays out a tip dialog inside a ConstraintLayout scope, where the title, subtitle, cancel button
 * and confirm button each appear only when their argument is non-null. The elements that are
 * present are linked top to bottom in one vertical chain. The cancel button can show a countdown
 * number that is kept in remembered state and handed to countdownEffect together with
 * onDismissRequest. The cancel and confirm buttons each get a constraint block built from the
 * other button's text and reference.
 */
package com.garnelio.robot.cctv.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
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
import androidx.constraintlayout.compose.ChainStyle
import androidx.constraintlayout.compose.ConstraintLayoutScope

import com.garnelio.robot.cctv.ui.screens.main.popup.ActionButton
import com.garnelio.robot.pipecrawler.ui.theme.Charcoal
import com.garnelio.robot.pipecrawler.ui.theme.DustyRose

/**
 * Dialog content for a ConstraintLayout: an optional title, subtitle, cancel and confirm button.
 */
@Composable
internal fun ConstraintLayoutScope.TipDialogContent(
    title: String?,
    subtitle: String?,
    cancelText: Int?,
    confirmText: Int?,
    countDown: Int?,
    onCancelRequest: () -> Unit,
    onDismissRequest: () -> Unit,
    onConfirmation: () -> Unit
) {
        val dialogTitle = title
        val dialogSubTitle = subtitle
        val constraintSetScope = this
        with(constraintSetScope) {
            // All four references are created on every call, even for elements that end up not
            // being composed.
            val (titleRef, subTitleRef, cancelRef, confirmRef) = constraintSetScope.createRefs()

            // Title and subtitle join the chain only when non-null. The last slot is cancelRef
            // when cancel text exists, otherwise confirmRef when only confirm text exists, so with
            // both buttons only cancelRef is chained. For example, a null title, a subtitle, no
            // cancel text and a confirm text give the chain [subTitleRef, confirmRef].
            val refs = listOfNotNull(
                titleRef.takeIf { dialogTitle != null },
                subTitleRef.takeIf { dialogSubTitle != null },
                cancelRef.takeIf { cancelText != null } ?: confirmRef.takeIf { cancelText == null && confirmText != null }
            )
            // No chain is created when the list is empty, which happens when the title, the
            // subtitle and both button texts are all null.
            if (refs.isNotEmpty()) {
                // SpreadInside pins the first and last chained elements to the chain's ends and
                // spreads any others evenly between them.
                constraintSetScope.createVerticalChain(
                    *(refs.toTypedArray()), chainStyle = ChainStyle.SpreadInside
                )
            }

            // Title
            dialogTitle?.let {
                Text(
                    text = it,
                    modifier = Modifier
                        .constrainAs(titleRef, constrainBlock = FullWidthConstraintA)
                        .padding(horizontal = 10.dp)
                        .wrapContentSize(Alignment.Center),
                    color = Charcoal,
                    fontSize = 38.sp,
                    textAlign = TextAlign.Center
                )
            }

            // Subtitle
            dialogSubTitle?.let {
                Text(
                    text = it,
                    modifier = Modifier
                        .constrainAs(subTitleRef, constrainBlock = FullWidthConstraintB)
                        .padding(horizontal = 10.dp, vertical = 20.dp)
                        .wrapContentSize(Alignment.Center),
                    color = Charcoal,
                    fontSize = 28.sp,
                    textAlign = TextAlign.Center
                )
            }

            // Cancel button
            cancelText?.let {
                // remember has no key, so this state keeps the first countDown value (or 0) across
                // recompositions, and a later countDown argument does not reset it.
                val countdownState = remember { mutableIntStateOf(countDown ?: 0) }
                // With a countdown, the label reads like "Cancel(5)", where the number is bold,
                // DustyRose and 1.1 times the current font size.
                val cancelButtonTextAnnotated =
                    (if (countDown == null) null
                    else buildAnnotatedString {
                            // This label is used only when countDown is non-null; otherwise the
                            // plain resource string is wrapped as an AnnotatedString.
                            append(stringResource(cancelText))
                            append("(")
                            // The larger size is taken from LocalTextStyle as seen at this call
                            // site.
                            withStyle(
                                SpanStyle(
                                    color = DustyRose,
                                    fontSize = LocalTextStyle.current.fontSize * 1.1f,
                                    fontWeight = FontWeight.ExtraBold
                                )
                            ) {
                                // Reading intValue during composition subscribes to the state, so
                                // any write to it recomposes the label with the new number.
                                append(countdownState.intValue.toString())
                            }
                            append(")")
                        })
                        ?: AnnotatedString(stringResource(cancelText))

                // Both buttons share the fixed 194 by 54 dp size.
                ActionButton(
                    modifier =
                        Modifier.constrainAs(
                                cancelRef,
                                constrainBlock =
                                    remember(confirmText, confirmRef) {
                                        // Keyed remember reuses the same constraint block instance
                                        // across recompositions until confirmText or confirmRef
                                        // changes.
                                        ConfirmAnchorConstraint(confirmText, confirmRef)
                                    }
                            )
                            .size(width = 194.dp, height = 54.dp),
                    text = cancelButtonTextAnnotated,
                    onClick =
                        remember(onCancelRequest, onDismissRequest) {
                            // The click handler object is rebuilt only when either callback
                            // changes.
                            CancelDismissAction(onCancelRequest, onDismissRequest)
                        }
                )
                if (countDown != null) {
                    // Keyed on Unit, the effect starts once when the cancel button enters
                    // composition and is not restarted on recomposition, so it keeps the first
                    // countDown and onDismissRequest it captured.
                    LaunchedEffect(key1 = Unit) {
                        countdownEffect(countDown, countdownState, onDismissRequest)
                    }
                }
            }

            // Confirm button
            confirmText?.let {
                // The confirm label is a plain string resource with no countdown styling.
                ActionButton(
                    modifier =
                        Modifier.constrainAs(
                                confirmRef,
                                constrainBlock =
                                    remember(cancelText, cancelRef) {
                                        TipDialogConstraints(cancelText, cancelRef)
                                    }
                            )
                            .size(width = 194.dp, height = 54.dp),
                    text = stringResource(it),
                    onClick = onConfirmation,
                )
            }
        }
}
