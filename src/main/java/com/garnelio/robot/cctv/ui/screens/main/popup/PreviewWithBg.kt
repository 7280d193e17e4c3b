package com.garnelio.robot.cctv.ui.screens.main.popup

import androidx.compose.ui.tooling.preview.Preview

@Preview(showBackground = true)
annotation class PreviewWithBg
