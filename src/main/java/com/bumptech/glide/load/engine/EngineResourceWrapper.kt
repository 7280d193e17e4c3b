package com.bumptech.glide.load.engine

import android.graphics.Bitmap

internal class EngineResourceWrapper(private val engineResource: EngineResource<Bitmap>) {
  @Suppress("UNCHECKED_CAST")
  val bitmap get() = engineResource.get() as Bitmap

  /**
   * Acquire and release must balance: every true call needs exactly one later false.
   */
  fun setIsDisplayed(displayed: Boolean) {
    if (displayed) engineResource.acquire() else engineResource.release()
  }
}
