/*
 * Checks AppVersionComparator.isNewer: version names decide when both parse, and version codes
 * decide only when a name does not parse.
 */
package com.garnelio.robot.cctv.data.local

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AppVersionComparatorTest {

    private fun newer(candidate: String, current: String, candidateCode: Long = 0, currentCode: Long = 0) =
        AppVersionComparator.isNewer(AppVersion(candidate, candidateCode), AppVersion(current, currentCode))

    @Test
    fun ordersCoreThenStageThenIteration() {
        assertTrue(newer("1.0.9", "1.0.8-Beta.1"))
        assertTrue(newer("1.0.8", "1.0.8-rc3"))
        assertTrue(newer("1.0.8-beta1", "1.0.8-alpha2"))
        assertTrue(newer("1.0.8-Beta.2", "1.0.8-Beta.1"))
        // Equal cores such as "1.2" and "1.2.0" do not count as newer even with code 9 against 1,
        // so codes are ignored when both names parse.
        assertFalse(newer("1.2", "1.2.0", candidateCode = 9, currentCode = 1))
    }

    @Test
    fun unparseableNameFallsBackToCode() {
        assertTrue(newer("nightly", "1.0.8", candidateCode = 23, currentCode = 22))
        assertFalse(newer("nightly", "1.0.8", candidateCode = 22, currentCode = 22))
    }
}
