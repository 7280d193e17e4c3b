package com.garnelio.robot.cctv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// A bordered, white, single-line text field whose text is kept in local state
// and whose change callback is forwarded to the caller.
@Composable
fun EditText(
    modifier: Modifier,
    text: String,
    readOnly : Boolean = false,
    centered : Boolean = false,
    onValueChange: (TextFieldValue) -> Unit = {}
) {
    // Keyed on text, so a new text from the caller replaces local edits. While the caller passes
    // the same string, typed changes persist across recompositions.
    // A new text from the caller starts with the cursor after the last character, e.g. "abc"
    // gives TextRange(3). The whole edited value is kept, so the user's selection persists.
    val state = remember(text) { mutableStateOf(TextFieldValue(text = text, selection = TextRange(text.length))) }

    val textStyle = TextStyle.Default.copy(
        color = Color.Black,
        fontSize = 24.sp
    )
    val cursorColor = SolidColor(Color.Black)


    BasicTextField(
        value = state.value,
        onValueChange = {
            state.value = it
            onValueChange(it)
        },
        modifier = modifier
            .border(2.dp, Color.Black, RoundedCornerShape(6.dp))
            .clip(RoundedCornerShape(6.dp))
            .background(Color.White, RoundedCornerShape(6.dp)),
        readOnly = readOnly,
        textStyle = textStyle,
        singleLine = true,
        cursorBrush = cursorColor,
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 12.dp),
                contentAlignment = if (centered) Alignment.Center else Alignment.CenterStart
            ) {
                // The inner field must be called here exactly once, or no editable text is shown.
                innerTextField()
            }
        }
    )
}
