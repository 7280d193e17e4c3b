/*
 * Turns any navigation key into its toString string, for use as a content key.
 */
package com.garnelio.robot.cctv.di


object ConversationNavigation6Key : Function1<Any, Any> {
    override fun invoke(key: Any): Any {
        return key.toString()
    }
}
