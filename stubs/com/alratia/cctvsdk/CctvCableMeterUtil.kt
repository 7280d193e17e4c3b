// Stand-in for the device SDK's cable meter counters: sets the simulated drum's counters in CctvUtil.
package com.alratia.cctvsdk

class CctvCableMeterUtil private constructor() {
    companion object {
        private val instance = CctvCableMeterUtil()
        @JvmStatic
        fun getInstance() = instance
    }

    fun setCableRelativeMeterCounter(meter: Float): Int = CctvUtil.getInstance().drumCommand { RelativeMeterCounter = meter }

    fun setCableAbsoluteMeterCounter(meter: Float): Int = CctvUtil.getInstance().drumCommand { AbsoluteMeterCounter = meter }
}
