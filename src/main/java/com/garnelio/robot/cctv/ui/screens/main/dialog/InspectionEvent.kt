/*
 * Sealed event type for this dialog, with GoRecordEvent as its single case.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

sealed class InspectionEvent {
    object GoRecordEvent : InspectionEvent()
}
