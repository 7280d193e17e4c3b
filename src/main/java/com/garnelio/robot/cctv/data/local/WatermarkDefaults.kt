/*
 * Builds the built-in watermark list and picks out the entries not yet stored, comparing by key
 * only; the seeder feeds the first result into the second.
 */
package com.garnelio.robot.cctv.data.local

import com.garnelio.robot.pipecrawler.R

/**
 * Returns a fresh list on each call, so the date entry carries nowText as given. Positions lie
 * between 0 and 1, list order is not vertical order, and only up_direction is disabled and sits
 * away from the left edge.
 */
fun defaultWatermarkDefinitions(nowText: String) = listOf(
    WatermarkDefaultDefinition(
        key = "logo",
        label = "logo",
        xPercent = 0f,
        yPercent = 1f / 6f,
        bitmapResId = R.drawable.logo_icon,
    ),
    WatermarkDefaultDefinition(
        key = "custom1",
        label = "custom 1",
        xPercent = 0f,
        yPercent = 0.13333334f,
    ),
    WatermarkDefaultDefinition(
        key = "custom2",
        label = "custom 2",
        xPercent = 0f,
        yPercent = 0.15555556f,
    ),
    WatermarkDefaultDefinition(
        key = "inspection",
        label = "inspection name",
        text = "ACME",
        xPercent = 0f,
        yPercent = 0.044444446f,
    ),
    WatermarkDefaultDefinition(
        key = "date",
        label = "date/time",
        text = nowText,
        xPercent = 0f,
        yPercent = 0.022222223f,
    ),
    WatermarkDefaultDefinition(
        key = "distance",
        label = "distance",
        xPercent = 0f,
        yPercent = 0.06666667f,
    ),
    WatermarkDefaultDefinition(
        key = "speed",
        label = "speed",
        xPercent = 0f,
        yPercent = 0.08888889f,
    ),
    WatermarkDefaultDefinition(
        key = "pan_tilt_angles",
        label = "pan/tilt angles",
        xPercent = 0f,
        yPercent = 0.11111111f,
    ),
    WatermarkDefaultDefinition(
        key = "up_direction",
        label = "up direction",
        text = "12:00",
        xPercent = 0.88f,
        yPercent = 0.02f,
        textSize = 48f,
        background = 0x99000000.toInt(),
        enabled = false,
    ),
)

/**
 * Keeps defaults in their given order and drops those whose key is in existingKeys. An empty set
 * returns every default, and duplicate keys in defaults both survive.
 */
fun missingWatermarkDefaults(
    existingKeys: Set<String>,
    defaults: List<WatermarkDefaultDefinition>,
) = defaults.filterNot { it.key in existingKeys }
