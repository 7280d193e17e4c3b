/*
 * Carries two required strings and a boolean enable flag, all non-null.
 */
package com.alratia.cctvsdk

data class PalAndNtscConfig(val captureMode: String, val enable: Boolean, val mode: String)
