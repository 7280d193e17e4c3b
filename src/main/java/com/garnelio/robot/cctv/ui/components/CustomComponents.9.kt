/*
 * Draws one labelled, single-line text input row: a right-aligned title, a bordered white field
 * and an optional trailing unit label. The field keeps its own TextFieldValue state. The caller's
 * text seeds that state and later replaces it only when the two differ. Each edit is stored
 * locally first and then passed on through onValueChange.
 */
package com.garnelio.robot.cctv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnelio.robot.pipecrawler.ui.theme.Charcoal

@Composable
fun TitleTextField(
    modifier: Modifier = Modifier,
    title: String = "Title",
    text: String = "title",
    hint: String = "",
    titleWidth: Dp = Dp.Unspecified,
    textSize: TextUnit = 24.sp,
    unitText: String? = null,
    readOnly: Boolean = false,
    enabled: Boolean = true,
    keyboardType: KeyboardType = KeyboardType.Text,
    onValueChange: (TextFieldValue) -> Unit = { }
) {
    // A TextFieldValue keeps cursor and selection across recompositions, which a plain String
    // would not; the cursor starts after the last character, so "abc" gives TextRange(3).
    var textFieldValue by remember {
        mutableStateOf(
            TextFieldValue(text, TextRange(text.length))
        )
    }

    // The remember block has no key, so a new text from the caller would be ignored without this
    // effect. The equality check stops an echo of the user's own edit from moving the cursor to
    // the end.
    LaunchedEffect(text) {
        if (text != textFieldValue.text) {
            textFieldValue = TextFieldValue(text, TextRange(text.length))
        }
    }

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // titleWidth is the minimum width of the title, and Dp.Unspecified sets no minimum.
        Text(
            text = title,
            modifier = Modifier
                .padding(end = 15.dp)
                .wrapContentSize(Alignment.CenterEnd)
                .widthIn(titleWidth)
                .align(Alignment.CenterVertically),
            color = Color.Black,
            fontSize = 24.sp,
            textAlign = TextAlign.End
        )
        // weight(1f) gives the field whatever width the title and unit label leave. The field text
        // is fixed at 24sp, so textSize changes only the hint.
        BasicTextField(
            value = textFieldValue,
            onValueChange = { newValue ->
                textFieldValue = newValue
                onValueChange(newValue)
            },
            modifier = Modifier
                .weight(1f)
                .border(3.dp, Color.Black, RoundedCornerShape(6.dp))
                .clip(RoundedCornerShape(6.dp))
                .background(Color.White, RoundedCornerShape(6.dp)),
            enabled = enabled,
            readOnly = readOnly,
            textStyle = TextStyle(
                color = Charcoal,
                fontSize = 24.sp
            ),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            singleLine = true,
            decorationBox = { innerTextField ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The hint shows only while the field is empty and is drawn under the inner
                    // field in the same Box.
                    if (textFieldValue.text.isEmpty()) {
                        Text(text = hint, fontSize = textSize)
                    }
                    innerTextField()
                }
            }
        )
        // A null unitText adds nothing, but an empty string still adds an empty Text.
        unitText?.let {
            Text(
                text = it,
                color = Color.Black,
                fontSize = 24.sp,
                textAlign = TextAlign.End
            )
        }
    }
}
