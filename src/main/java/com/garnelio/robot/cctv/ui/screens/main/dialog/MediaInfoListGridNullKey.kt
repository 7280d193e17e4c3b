/*
 * Key function that returns null for every item it is given.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

private object MediaInfoListGridNullKey :
    (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
