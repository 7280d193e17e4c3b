/*
 * Handles right stick moves for the crawler. When originalEvent.action is 0, it uses cruise state
 * and the last stored move to stop, start cruise, or replay the saved cruise move. Otherwise it
 * may reset the PTZ and cancel a pending autofocus stop. Every branch returns originalEvent.
 */
package com.garnelio.robot.cctv.data.local

import android.view.KeyEvent
import com.garnelio.robot.cctv.data.model.GenericEvent
import com.garnelio.robot.pipecrawler.utils.LogPlus
import kotlin.jvm.internal.Ref

internal class RightMoveHandler(
    private val latestRightMoveEvent: Ref.ObjectRef<GenericEvent?>,
    private val manager: GamepadManager,
) {

    operator fun invoke(event: GenericEvent, originalEvent: GenericEvent): GenericEvent = if (originalEvent.action == 0) {
        var event = event
        // An event stored in latestRightMoveEvent takes priority over the passed one; it is
        // cleared below so each stored event is used once.
        event = latestRightMoveEvent.element ?: event
        if (manager.stateProvider?.invoke()?.cruised == true) {
            // A vertical move stops the crawler once cruise has started; before that, it starts
            // cruise and saves the event for later replay.
            if (manager.hasCruise && event.isVertical()) {
                manager.stopCrawlerMove()
            } else if (!manager.hasCruise && event.isVertical()) {
                // 垂直移動
                manager.hasCruise = true
                manager.lastCruiseEvent = event
            } else if (!manager.hasCruise && !event.isVertical()) {
                // 水平移動
                manager.stopCrawlerMove()
            } else {
                // 斜向移動
                LogPlus.w("斜向運動巡航左右搖擺回位==>$event,,,$originalEvent")
                manager.lastCruiseEvent?.let {
                    manager.crawlerMoveEvent(event = it)
                }
            }
        } else if (originalEvent.action == 0) {
            manager.stopCrawlerMove()
        }
        if (manager.configManager.currConfig.carMoveAutoFocused) manager.scheduleStopAutoFocus()
        latestRightMoveEvent.element = null // 清空最新事件
        originalEvent
    } else {
        if (manager.configManager.currConfig.carMovePtzAutoReset) {
            manager.sendKeyEvents(KeyEvent.KEYCODE_BUTTON_1)
        }
        if (manager.configManager.currConfig.carMoveAutoFocused) {
            manager.ptzStopAutoFocusJob?.cancel()
        }
        originalEvent
    }
}
