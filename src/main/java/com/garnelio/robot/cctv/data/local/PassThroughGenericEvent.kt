/*
 * Hands the generic event back unchanged, so callers get the same object they passed in.
 */
package com.garnelio.robot.cctv.data.local

import com.garnelio.robot.cctv.data.model.AppConfig
import com.garnelio.robot.cctv.data.model.GenericEvent

suspend fun passThroughGenericEvent(data: GenericEvent, config: AppConfig): GenericEvent {
    return data
}
