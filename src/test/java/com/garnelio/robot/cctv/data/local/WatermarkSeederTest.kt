/*
 * Checks that seeding the watermark defaults writes nine rows the first time, with a logo bitmap
 * and up_direction disabled. A second run must add nothing and leave an edited inspection text as
 * it is.
 */
package com.garnelio.robot.cctv.data.local

import com.garnelio.robot.cctv.data.local.dao.GarnelioDao
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WatermarkSeederTest {

    @After
    fun tearDown() = closeDataKoin()

    @Test
    fun nineDefaultsAreSeededOnceAndEditsKept() = runBlocking {
        val dao = dataKoin().get<GarnelioDao>()
        WatermarkSeeder.seedMissingDefaults(dao)
        val seeded = dao.getAllWaterMarks().first()
        assertEquals(9, seeded.size)
        assertNotNull(seeded.single { it.key == "logo" }.bmp)
        assertEquals(false, seeded.single { it.key == "up_direction" }.enabled)

        // The copy keeps the seeded row's key, so insertOrUpdate replaces that row instead of
        // adding a tenth.
        dao.insertOrUpdate(seeded.single { it.key == "inspection" }.copy(text = "Edited"))
        WatermarkSeeder.seedMissingDefaults(dao)

        val again = dao.getAllWaterMarks().first()
        assertEquals(9, again.size)
        assertEquals("Edited", again.single { it.key == "inspection" }.text)
    }
}
