/*
 * Key function that yields null for any item it is given.
 */
package com.garnelio.robot.cctv.ui.screens.main.dialog

private object MediaInfoListNullKey :
    (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
