/*
 * Exposes an EngineResource's bitmap and ties acquire or release of it to a displayed flag.
 */
package com.bumptech.glide.load.engine

import android.graphics.Bitmap

internal class EngineResourceWrapper(private val engineResource: EngineResource<Bitmap>) {
  val bitmap get() = engineResource.get()

  fun setIsDisplayed(displayed: Boolean) {
    if (displayed) engineResource.acquire() else engineResource.release()
  }
}
