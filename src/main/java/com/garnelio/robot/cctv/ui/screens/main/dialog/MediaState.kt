/*
 * An immutable UI state value whose fields all have defaults, so MediaState() is a ready initial
 * state and changes can be made with copy().
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

data class MediaState(
    val selected: Boolean = false,
    val dirSelect: String = "",
    val currPageIndex: Int = 0,
    val displayType: Int = 0,
    val videoPath: String = "",
    val action: Int = 0,
    val showTip: Boolean = false
)
