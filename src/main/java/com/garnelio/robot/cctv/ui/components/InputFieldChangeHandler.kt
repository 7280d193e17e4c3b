/*
 * Passes only the text of an edited TextFieldValue to a string callback, dropping selection and
 * composition data.
 */
package com.garnelio.robot.cctv.ui.components

import androidx.compose.ui.text.input.TextFieldValue

internal class InputFieldChangeHandler(
    private val onValueChange: (String) -> Unit
) : (TextFieldValue) -> Unit {
    override fun invoke(it: TextFieldValue) {
        onValueChange(it.text)
    }

}
