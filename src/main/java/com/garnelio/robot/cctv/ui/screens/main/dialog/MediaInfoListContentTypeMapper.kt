/*
 * Turns an index into the result of contentType for the item at that position in items.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

private class MediaInfoListContentTypeMapper(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
