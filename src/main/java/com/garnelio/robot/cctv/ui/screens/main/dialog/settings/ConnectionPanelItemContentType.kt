/*
 * Lets an index-based lookup use an item-based contentType lambda by applying it to items[index].
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog.settings

class ConnectionPanelItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
