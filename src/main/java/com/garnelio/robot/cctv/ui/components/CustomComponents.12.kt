/*
 * Draws a rounded dark row holding a single-line text field and a search icon. The typed text
 * lives only in state remembered inside this composable, so the caller cannot set or read it
 * directly. The caller receives the text only when the icon is tapped; typing alone never calls
 * the callback.
 */
package com.garnelio.robot.cctv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnelio.robot.pipecrawler.ui.theme.BlueGrey
import com.garnelio.robot.pipecrawler.ui.theme.Charcoal
import com.garnelio.robot.pipecrawler.ui.theme.SilverGrey

@Composable
fun SearchBar(modifier: Modifier = Modifier.size(484.dp, 54.dp),
              onSearchCallback: (searchText: String) -> Unit = {}
 ) {
    // Keeps the text across recompositions, but it starts again from an empty string whenever the
    // search bar leaves the composition and comes back.
    val searchText = remember { mutableStateOf("") }

    // Clipping to the same 8 dp shape also keeps children from drawing past the rounded corners.
    Row(
        modifier
            .clip(RoundedCornerShape(8.dp))
            .background(Charcoal, RoundedCornerShape(8.dp)),
        Arrangement.Start,
        Alignment.CenterVertically)
    {
        // The weight of 1f gives the field all the row width that the padded 31 dp icon leaves.
        BasicTextField(
            value = searchText.value,
            onValueChange = { searchText.value = it },
            modifier = Modifier
                .padding(4.dp)
                .weight(1f)
                .clip(RoundedCornerShape(4.dp))
                .background(BlueGrey),
            textStyle = TextStyle(
                color = Color.White,
                fontSize = 24.sp
            ),
            singleLine = true,
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 12.dp),
                    contentAlignment = Alignment.CenterStart)
                {
                    // The placeholder shows only while the text is empty. It shares the Box with
                    // innerTextField, so the cursor sits over it at the start.
                    if (searchText.value.isEmpty()) {
                        Text(
                            text = "[enter search term]",
                            color = SilverGrey,
                            fontSize = 24.sp)
                    }
                    // The field is only drawn and editable where the decoration box calls
                    // innerTextField.
                    innerTextField()
                }
            }
        )
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
            modifier = Modifier
                .padding(horizontal = 10.dp)
                .size(31.dp)
                .clickable {
                    // The text is passed exactly as held, so an empty or blank search also reaches
                    // the callback.
                    onSearchCallback.invoke(searchText.value)
                },
            tint = Color.White
        )
    }
}
