/*
 * Checks the DAO against the database from the test Koin graph. It covers inspections grouped by
 * day, search, and the single active flag, then media nested under a video. It also covers
 * per-device usage sums and Wi-Fi rows written again under the same SSID. Each test reaches the
 * DAO through dataKoin(), and tearDown closes that graph after every test.
 */
package com.garnelio.robot.cctv.data.local

import com.garnelio.robot.cctv.data.local.dao.GarnelioDao
import com.garnelio.robot.cctv.data.local.entity.InspectionEntity
import com.garnelio.robot.cctv.data.local.entity.MediaEntity
import com.garnelio.robot.cctv.data.local.entity.MediaType
import com.garnelio.robot.cctv.data.local.entity.WifiEntity
import java.util.Calendar
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GarnelioDaoTest {

    /**
     * A getter rather than a stored field, so each access asks dataKoin() again and follows
     * whichever graph is open at that moment.
     */
    private val dao: GarnelioDao get() = dataKoin().get()

    @After
    fun tearDown() = closeDataKoin()

    /**
     * Returns local-time milliseconds in one fixed year; clear() zeroes the seconds and
     * milliseconds first, so equal arguments give equal timestamps, and month takes Calendar's
     * zero-based constants.
     */
    private fun at(month: Int, day: Int, hour: Int): Long =
        Calendar.getInstance().apply { clear(); set(2024, month, day, hour, 0) }.timeInMillis

    @Test
    fun inspectionsGroupedByDateSearchedSortedWithOneActive() = runBlocking {
        // Two inspections fall on the same day two hours apart and a third on a later day, so the
        // order of groups and the order within a group can both be checked.
        val ann = dao.insertInspection(InspectionEntity(surveyedBy = "Ann", location = "A", createdAt = at(Calendar.MARCH, 5, 11)))
        val bob = dao.insertInspection(InspectionEntity(surveyedBy = "Bob", location = "B", createdAt = at(Calendar.MARCH, 5, 13)))
        val cyd = dao.insertInspection(InspectionEntity(surveyedBy = "Cyd", location = "C", createdAt = at(Calendar.APRIL, 1, 12)))

        // Descending puts the later day's key first, and inside the shared day the 13 o'clock row
        // comes before the 11 o'clock one; keys use the full month name, a two-digit day and the
        // year.
        val desc = dao.getInspectionsGroupedByFullDate(true).first()
        assertEquals(listOf("April 01, 2024", "March 05, 2024"), desc.keys.toList())
        assertEquals(listOf(bob, ann), desc.getValue("March 05, 2024").map { it.id })
        val asc = dao.getInspectionsGroupedByFullDate(false).first()
        // Ascending and flattened across groups, the result is plain creation order.
        assertEquals(listOf(ann, bob, cyd), asc.values.flatten().map { it.id })
        // The lowercase query still finds only the row surveyed by Bob; neither of the other
        // surveyor names nor any of the locations contain it.
        assertEquals(listOf(bob), dao.getInspectionsGroupedByFullDate(true, "bo").first().values.flatten().map { it.id })

        // No makeInspectionActive call has been made yet, but the last inserted inspection is
        // already the active one, so inserting marks it active.
        assertEquals(cyd, dao.getActiveInspectionFlow().first()?.id)
        dao.makeInspectionActive(ann)
        // Exactly one row is active after the switch, so making one inspection active clears the
        // flag on the one inserted last.
        val actives = dao.getInspectionsGroupedByFullDate(false).first().values.flatten().filter { it.isActive }
        assertEquals(listOf(ann), actives.map { it.id })
    }

    @Test
    fun videoAndItsPhotosAreListedUnderTheActiveInspection() = runBlocking {
        // Inserted first, so the next insert takes over the active flag, as in the test above.
        dao.insertInspection(InspectionEntity(location = "old"))
        val active = dao.insertInspection(InspectionEntity(location = "now"))
        val activeId = dao.getActiveInspectionFlow().first()!!.id
        assertEquals(active, activeId)
        val video = dao.insertMedia(MediaEntity(inspectionId = activeId, path = "/v/a.mp4", type = MediaType.VIDEO))
        // The parentId ties this image to the video, so it is listed as a snapshot and not as a
        // standalone picture.
        val snapshot = dao.insertMedia(MediaEntity(inspectionId = activeId, path = "/v/a1.jpg", type = MediaType.IMAGE, parentId = video))
        val picture = dao.insertMedia(MediaEntity(inspectionId = activeId, path = "/p.jpg", type = MediaType.IMAGE))

        val listed = dao.getInspectionWithMediaFlow(activeId).first()!!
        // single() fails unless exactly one video is listed with its snapshots.
        val (listedVideo, snapshots) = listed.getVideosWithSnapshots().single()
        assertEquals(video, listedVideo.id)
        assertEquals(listOf(snapshot), snapshots.map { it.id })
        assertEquals(listOf(picture), listed.getStandalonePictures().map { it.id })
        assertEquals(video, dao.queryVideoMediaEntity("/v/a.mp4")?.id)
    }

    @Test
    fun usageTotalsAccumulatePerDevice() = runBlocking {
        dao.updateUsage("AA", 1, 1000, 50)
        // Updates for the same MAC add up: 1000 + 500 = 1500 ms and 50 + 25 = 75 mm.
        dao.updateUsage("AA", 1, 500, 25)
        dao.updateUsage("BB", 2, 7, 3)

        val crawler = dao.getUsageStatsByMac("AA")!!
        assertEquals(1500L to 75L, crawler.totalDurationMillis to crawler.totalDistanceMm)
        assertEquals(7L, dao.getUsageStatsByMac("BB")!!.totalDurationMillis)
        // A MAC that was never written gives null, not a row of zeros.
        assertNull(dao.getUsageStatsByMac("CC"))
    }

    @Test
    fun wifiRecordsAreSavedAndReadBack() = runBlocking {
        dao.insertOrUpdateWifi(WifiEntity("robot-1", ip = "127.0.0.2"))
        dao.insertOrUpdateWifi(WifiEntity("robot-2"))
        // The second write for the same SSID replaces the whole row, taking the new ip and the
        // password, and the SSID count stays at two.
        dao.insertOrUpdateWifi(WifiEntity("robot-1", password = "secret", ip = "127.0.0.3"))

        assertEquals(WifiEntity("robot-1", password = "secret", ip = "127.0.0.3"), dao.getWifiConfig("robot-1").first())
        assertEquals(setOf("robot-1", "robot-2"), dao.getWifiConfigs().first().map { it.ssid }.toSet())
    }
}
