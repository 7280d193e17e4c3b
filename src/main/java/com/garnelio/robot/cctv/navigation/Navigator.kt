/*
 * Holds a Compose-observable back stack of NavKey destinations and pushes, swaps, pops or strips
 * popup entries in place.
 */
package com.garnelio.robot.cctv.navigation

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey

class Navigator(startDestination: NavKey) {

    val backStack: SnapshotStateList<NavKey> = mutableStateListOf<NavKey>(startDestination)

    fun navigate(destination: NavKey) {
        // Pushing the key already on top does nothing, so the same key never sits twice in a row
        // from this call.
        if (backStack.lastOrNull() == destination) return
        backStack.add(destination)
    }

    // 새 목적지를 추가한 뒤 바로 아래 항목을 제거해 현재 화면을 교체
    fun replace(destination: NavKey) {
        backStack.add(destination)
        if (backStack.size > 1) backStack.removeAt(backStack.size - 2)
    }

    fun goBack() {
        // Leaves the bottom entry in place, so popping never empties the stack.
        if (backStack.size > 1) backStack.removeLastOrNull()
    }

    fun clearPopups() {
        // Strips PopupRoute keys at any depth, not just the top, and keeps the other keys in
        // order.
        backStack.removeAll { it is PopupRoute }
    }
}
