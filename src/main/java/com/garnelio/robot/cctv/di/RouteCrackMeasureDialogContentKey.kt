/*
 * Derives each entry's content key from the route's toString result.
 */
package com.garnelio.robot.cctv.di


object RouteCrackMeasureDialogContentKey : (Any) -> Any {
    override fun invoke(key: Any) = key.toString()
}
