/*
 * Key function that ignores its argument and always returns null.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

private object WaterMarkBottomSheetNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
