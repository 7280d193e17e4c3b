/*
 * Holds an optional begin time and an optional end time for a timed camera setting.
 */
package com.alratia.cctvsdk

data class TimingConfig(val beginTime: TimeConfig?, val endTime: TimeConfig?)
