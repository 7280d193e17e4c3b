package com.garnelio.robot.cctv.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import org.robolectric.Robolectric

/** Shows [content] in a plain activity, for a createEmptyComposeRule() test to find. */
fun showContent(content: @Composable () -> Unit): ComponentActivity =
    Robolectric.buildActivity(ComponentActivity::class.java).setup().get().apply { setContent { content() } }
