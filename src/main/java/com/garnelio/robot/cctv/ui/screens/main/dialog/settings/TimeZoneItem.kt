/*
 * Carries one time zone choice; the label puts the offset in parentheses before the id.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog.settings

data class TimeZoneItem(
    val id: String,
    val displayName: String,
    val gmtOffset: String,
    val offsetMillis: Int
) {
    /**
     * Declared in the class body, so it is computed once and left out of equals, hashCode and
     * copy.
     */
    val fullDisplayName: String = "($gmtOffset) $id"
}
