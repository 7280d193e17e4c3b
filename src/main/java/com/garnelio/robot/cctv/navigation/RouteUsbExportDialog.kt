package com.garnelio.robot.cctv.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 * **USB 내보내기 다이얼로그**의 내비게이션 키.
 */
@Serializable
data class RouteUsbExportDialog(
    /** 쉼표로 구분된 파일 목록 */
    val filesCsv: String = "",
    /** 내보낼 대상 하위 경로 */
    val targetSubPath: String = "",
) : NavKey
