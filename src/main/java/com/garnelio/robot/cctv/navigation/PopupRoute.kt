package com.garnelio.robot.cctv.navigation

import androidx.navigation3.runtime.NavKey

// 팝업 전용 라벨 인터페이스 — Navigator.clearPopups()로 일괄 제거
interface PopupRoute : NavKey
