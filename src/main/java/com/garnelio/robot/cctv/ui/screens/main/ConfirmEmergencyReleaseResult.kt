/*
 * Applies an emergency-stop release outcome to MainViewModel; success clears the processing and
 * dialog flags before resolving, and failure refreshes the released dialog.
 */
package com.garnelio.robot.cctv.ui.screens.main

/**
 * 处理急停解除结果
 *
 * @param generation 发起解除时的急停代次，与当前代次不一致时忽略本次结果
 * @param success true: 急停解除成功，false: 急停解除失败
 */
internal suspend fun MainViewModel.confirmEmergencyReleaseResult(
    generation: Int,
    success: Boolean,
) {
    if (generation != emergencyGeneration) return
    // Cleared on both outcomes, before either branch runs.
    emergencyReleaseProcessing = false
    if (success) {
        viewState = viewState.copy(
            emergencyProcessing = false,
            showEmergencyReleasedDialog = false,
        )
        resolveEmergencyRelease()
    } else {
        refreshEmergencyReleasedDialog()
    }
}
