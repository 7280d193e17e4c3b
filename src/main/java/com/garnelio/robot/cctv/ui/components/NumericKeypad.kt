/*
 * Keypad for entering a number, built from a title row, a display with a backspace key, four rows
 * of keys, and cancel and confirm buttons. Every key edits a single text state, and nothing is
 * parsed until confirm.
 */
package com.garnelio.robot.cctv.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnelio.robot.cctv.ui.screens.main.popup.ActionButton
import com.garnelio.robot.pipecrawler.R

/**
 * Number entry that starts from value; confirm hands the typed text on only when it reads as a
 * number, so an empty or malformed entry is refused.
 */
@Composable
fun NumericKeypad(
    modifier: Modifier = Modifier,
    title: String,
    unit: String,
    value: Float,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    // Keyed on value, so a new value from the caller discards anything typed. The text starts as
    // Float.toString, so 3.0 shows "3.0", not "3".
    var text by remember(value) { mutableStateOf(value.toString()) }
    Column(modifier = modifier, verticalArrangement = Arrangement.SpaceBetween) {
        Text(text = title, color = Color.Black, fontSize = 30.sp, fontWeight = FontWeight.W800)
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(text = "$text $unit", modifier = Modifier.weight(1f), color = Color.Black, fontSize = 40.sp)
            // dropLast on empty text leaves it empty.
            ActionButton(modifier = Modifier.size(120.dp, 54.dp), text = "←", onClick = { text = text.dropLast(1) })
        }
        // Each string is one row of keys, appended one character at a time. Keys can land
        // anywhere, so "1-2" or "1..2" can be typed and is only rejected at confirm.
        listOf("789", "456", "123", "-0.").forEach { keys ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                keys.forEach { key ->
                    ActionButton(modifier = Modifier.size(160.dp, 70.dp), text = key.toString(), onClick = { text += key })
                }
            }
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            ActionButton(
                modifier = Modifier.padding(end = 30.dp).size(194.dp, 54.dp),
                text = stringResource(R.string.cancel),
                onClick = onDismiss
            )
            // Hands on the text exactly as typed, not the parsed float. For example, "05." parses
            // to 5.0 but arrives as "05.", while "-" or "." alone is refused.
            ActionButton(
                modifier = Modifier.size(194.dp, 54.dp),
                text = stringResource(R.string.sure),
                onClick = { if (text.toFloatOrNull() != null) onConfirm(text) }
            )
        }
    }
}
