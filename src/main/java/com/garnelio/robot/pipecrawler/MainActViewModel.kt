package com.garnelio.robot.pipecrawler

/**
 * Milliseconds, so 10_000L equals 10 s; kept Long for time arithmetic.
 */
private const val AUTO_GRAB_COOLDOWN_MS = 10_000L // 自动抓取冷却时间：10秒
