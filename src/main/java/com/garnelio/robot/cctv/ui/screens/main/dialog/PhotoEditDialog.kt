package com.garnelio.robot.cctv.ui.screens.main.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.garnelio.robot.pipecrawler.R

/**
 * Shares its drawable with flippedIcon, so swapping the resource changes both.
 */
private val icon: @Composable (RowScope.() -> Unit) = {
    Icon(painter = painterResource(R.drawable.huifu_icon), "huifu")
}

// Same icon mirrored horizontally
private val flippedIcon: @Composable (RowScope.() -> Unit) = {
    Icon(
        painter = painterResource(R.drawable.huifu_icon),
        contentDescription = "huifu",
        modifier = Modifier.scale(scaleX = -1f, scaleY = 1f)
    )
}

/**
 * Without an explicit color this takes the content color of whatever slot hosts it;
 * cancelTextWhite shows the same string forced to white.
 */
private val cancelText: @Composable (RowScope.() -> Unit) = {
    Text(text = stringResource(R.string.photo_edit_cancel))
}

private val cancelTextWhite: @Composable (RowScope.() -> Unit) = {
    Text(text = stringResource(R.string.photo_edit_cancel), color = Color.White)
}

private val saveButtonText: @Composable (RowScope.() -> Unit) = {
    Text(text = stringResource(R.string.photo_edit_save))
}

private val saveNewText: @Composable (RowScope.() -> Unit) = {
    Text(text = stringResource(R.string.photo_edit_save_new))
}

private val overwriteText: @Composable (RowScope.() -> Unit) = {
    Text(text = stringResource(R.string.photo_edit_overwrite))
}


/**
 * No RowScope receiver, so these fit plain composable slots such as a dialog title or body rather
 * than RowScope content like a Material3 Button.
 */
private val saveTitle: @Composable () -> Unit = {
    Text(text = stringResource(R.string.photo_edit_save_title), color = Color.White)
}

private val savePrompt: @Composable () -> Unit = {
    Text(text = stringResource(R.string.photo_edit_save_prompt), color = Color.White)
}

private val applyText: @Composable (RowScope.() -> Unit) = {
    Text(text = stringResource(R.string.photo_edit_apply))
}

private val editText: @Composable () -> Unit = {
    Text(text = stringResource(R.string.photo_edit_text), color = Color.White)
}

/**
 * Unlike editText, this keeps the host's content color.
 */
private val editTextPlain: @Composable () -> Unit = {
    Text(text = stringResource(R.string.photo_edit_text))
}
