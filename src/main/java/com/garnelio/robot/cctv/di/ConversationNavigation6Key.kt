package com.garnelio.robot.cctv.di

import androidx.navigation3.runtime.defaultContentKey

object ConversationNavigation6Key : Function1<Any, Any> {
    /**
     * Gives the same content key as the ::defaultContentKey used elsewhere.
     */
    override fun invoke(key: Any): Any {
        return defaultContentKey(key)
    }
}
