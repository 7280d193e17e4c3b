/*
 * Provides three Compose controls in one light-on-dark style: a borderless title text field and
 * two themed switches. TitleTextField keeps its own editing state and reports each change to the
 * caller as plain text. The caller passes in `value`, which is both the starting text and the gray
 * placeholder. DarkToggle and TextDarkToggle hold no state, so the caller must store `checked` and
 * feed each new value back through `onCheckedChange`. Both switches use the same thumb, track and
 * border colors.
 */
package com.garnelio.robot.cctv.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnelio.robot.pipecrawler.ui.theme.Charcoal

/**
 * Fills all the space its parent gives it. The text is vertically centered and inset 12dp from the
 * start.
 */
@Composable
fun TitleTextField(
    value: String,
    fontSize: TextUnit,
    modifier: Modifier = Modifier,
    onValueChange: (String) -> Unit = {}
) {
    // The remember call has no key, so `value` seeds the text only on the first composition. A
    // later change to `value` does not replace what the user has typed, but it does change the
    // placeholder shown below.
    var textState by remember { mutableStateOf(TextFieldValue(text = value)) }

    BasicTextField(
        value = textState,
        onValueChange = {
            textState = it
            onValueChange(it.text)
        },
        modifier = Modifier
            .fillMaxSize(),
        textStyle = TextStyle(
            fontSize = fontSize,
            lineHeight = fontSize,
            letterSpacing = 0.5.sp
        ),
        cursorBrush = SolidColor(
            Color.Black
        ),
        decorationBox = { inner ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                // The field starts out holding `value`, so this placeholder appears only after the
                // user deletes every character. For example, with `value` "Camera 1", clearing the
                // field shows a gray "Camera 1" until the next keystroke.
                if (textState.text.isEmpty() && value.isNotEmpty()) {
                    Text(
                        text = value,
                        style = TextStyle.Default.copy(
                            fontSize = fontSize
                        ),
                        color = Color.Gray, // Placeholder color
                        modifier = modifier
                            .padding(start = 12.dp)
                            .align(Alignment.CenterStart)
                            .wrapContentSize(Alignment.CenterStart),
                        maxLines = 1,
                        softWrap = false,
                        overflow = TextOverflow.Visible
                    )
                }
                // The inner text field is drawn after the placeholder, so it sits above the
                // placeholder in the Box and the cursor stays visible over the gray text.
                inner()
            }
        }
    )
}

/**
 * Takes its default 100dp by 40dp size from the default `modifier`. Any modifier the caller passes
 * replaces that default, size included, unless it sets a size itself.
 */
@Composable
fun DarkToggle(
    modifier: Modifier = Modifier.size(100.dp, 40.dp),
    checked: Boolean = true,
    onCheckedChange: ((Boolean) -> Unit) = { },
) {
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        colors = SwitchDefaults.colors(
            checkedThumbColor = Charcoal,
            checkedTrackColor = Color(0xFF67CCC8),
            checkedBorderColor = Color.Black,

            // Unchecked state colors
            uncheckedThumbColor = Charcoal,
            uncheckedTrackColor = Color(0xFF68727A),
            uncheckedBorderColor = Color.Black

        ),
        modifier = modifier
    )
}


/**
 * Same switch as DarkToggle with a label beside it. Here the size comes from `switchSize` as a
 * (width, height) pair, so the row's `modifier` never resizes the switch.
 */
@Composable
fun TextDarkToggle(
    modifier: Modifier = Modifier,
    checked: Boolean = true,
    content: String = "",
    switchSize: Pair<Dp, Dp> = Pair(100.dp, 40.dp),
    onCheckedChange: ((Boolean) -> Unit) = { },
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
    ) {
        // The weight of 1 gives the label all the row width the switch does not use. End alignment
        // then pushes the label text against the switch, for example with a 100dp switch in a
        // 400dp row.
        Text(
            text = content,
            fontSize = 24.sp,
            color = Charcoal,
            textAlign = TextAlign.End,
            modifier = Modifier.weight(1f)
        )
        // These colors repeat DarkToggle's, so a theme change has to be made in both places.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Charcoal,
                checkedTrackColor = Color(0xFF67CCC8),
                checkedBorderColor = Color.Black,
                // Unchecked state colors
                uncheckedThumbColor = Charcoal,
                uncheckedTrackColor = Color(0xFF68727A),
                uncheckedBorderColor = Color.Black
            ),
            modifier = Modifier
                .size(switchSize.first, switchSize.second)
        )
    }
}
