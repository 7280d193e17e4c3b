/*
 * Maps any key to its toString form, so keys with equal strings match.
 */
package com.garnelio.robot.cctv.di


object ConversationModuleNavigation16Key : (Any) -> Any? {
    override fun invoke(key: Any): Any? = key.toString()
}
