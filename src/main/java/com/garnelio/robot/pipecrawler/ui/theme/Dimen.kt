/*
 * Holds a shared corner radius in dp.
 */
package com.garnelio.robot.pipecrawler.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Scales with PipeCrawlerTheme's density: 10 px at its reference size.
 */
val cornerSize = 10.dp
