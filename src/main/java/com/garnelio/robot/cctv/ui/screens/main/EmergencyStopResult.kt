package com.garnelio.robot.cctv.ui.screens.main

/**
 * 急停处理完成后收起处理状态；若解除请求仍在等待，则继续处理解除。
 */
internal suspend fun MainViewModel.emergencyStopResult() {
    viewState = viewState.copy(
        emergencyProcessing = false,
    )
    // A release requested while the stop was still processing is finished here.
    if (emergencyFlowState == MainViewModel.EmergencyFlowState.RELEASE_PENDING) {
        resolveEmergencyRelease()
    }
}
