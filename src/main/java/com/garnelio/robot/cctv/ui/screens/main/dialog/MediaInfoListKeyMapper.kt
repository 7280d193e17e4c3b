/*
 * Turns a list index into the key that key computes for items[index].
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

private class MediaInfoListKeyMapper(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
