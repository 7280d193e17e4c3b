/*
 * Checks telemetry from recording to export. The recorder samples the shared view state while a
 * video is recorded, stores each sample against the media row, and the CSV exporter writes the
 * samples beside the video file. A second test checks that a frame payout array survives a trip
 * through the DAO. The recorder is given a clock lambda, state changes go through
 * CctvEventManager, and the Compose snapshot system publishes them.
 */
package com.garnelio.robot.cctv.data.local

import androidx.compose.runtime.snapshots.Snapshot
import com.garnelio.robot.cctv.data.local.dao.GarnelioDao
import com.garnelio.robot.cctv.data.local.entity.FramePayoutEntity
import com.garnelio.robot.cctv.data.local.entity.InspectionEntity
import com.garnelio.robot.cctv.data.local.entity.MediaEntity
import com.garnelio.robot.cctv.data.local.entity.MediaType
import com.garnelio.robot.cctv.data.local.entity.TelemetrySampleEntity
import com.garnelio.robot.pipecrawler.data.local.CctvEventManager
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TelemetryTest {

    @get:Rule
    val folder = TemporaryFolder()

    @After
    fun tearDown() = closeDataKoin()

    @Test
    fun samplesRecordedDuringRecordingAreExportedBesideTheVideo() = runBlocking {
        val koin = dataKoin()
        val dao = koin.get<GarnelioDao>()
        val events = koin.get<CctvEventManager>()
        val inspectionId = dao.insertInspection(InspectionEntity())
        // Only the path is used and the video file is never written; newFolder makes sure the
        // folder exists for the CSV written later.
        val video = File(folder.newFolder("rec"), "clip.mp4")
        val mediaId = dao.insertMedia(MediaEntity(inspectionId = inspectionId, path = video.path, type = MediaType.VIDEO))

        val recorder = koin.get<TelemetryRecorder>()
        // The lambda gives every sample's offset, so each stored offset reads 40 ms.
        recorder.start(mediaId, inspectionId) { 40L }
        // The first wait gives the recorder time for its opening heartbeat sample before the state
        // changes.
        Thread.sleep(500)
        events.emitState(events.viewState.copy(cableDistance = 120f, crawlerPitchAngle = 1.5f, crawlerRollAngle = -2f))
        // Publishes the snapshot write so the recorder sees the new distance and angles within the
        // second wait.
        Snapshot.sendApplyNotifications()
        Thread.sleep(500)
        recorder.stop()

        val samples = dao.getTelemetrySamplesByMedia(mediaId).first()
        // The first sample is the heartbeat; the one carrying 120 mm was taken because the
        // distance changed.
        assertEquals(TelemetrySampleEntity.TRIGGER_HEARTBEAT, samples.first().triggerReason)
        val moved = samples.first { it.cableDistanceMm == 120f }
        assertEquals(TelemetrySampleEntity.TRIGGER_DISTANCE, moved.triggerReason)
        assertEquals(listOf(40L, 1.5f, -2f, inspectionId), listOf(moved.offsetMs, moved.pitchDeg, moved.rollDeg, moved.inspectionId))

        // The CSV takes the video's name with a .csv extension in the same folder.
        val csv = koin.get<TelemetryCsvExporter>().exportForMedia(mediaId, video.path)!!
        assertEquals(File(video.parentFile, "clip.csv"), csv)
        val lines = csv.readLines()
        assertEquals("offsetMs,distanceMm,pitchDeg,rollDeg,wallClockMs", lines.first())
        // One header line plus one line per stored sample.
        assertEquals(samples.size + 1, lines.size)
        // Distance is printed as a Float, pitch and roll with two decimals, and the wall-clock
        // time comes last.
        assertTrue(lines.any { it.startsWith("40,120.0,1.50,-2.00,${moved.wallClockMs}") })
    }

    @Test
    fun framePayoutsAreStoredPerVideo() = runBlocking {
        val dao = dataKoin().get<GarnelioDao>()
        val inspectionId = dao.insertInspection(InspectionEntity())
        val mediaId = dao.insertMedia(MediaEntity(inspectionId = inspectionId, path = "/v.mp4", type = MediaType.VIDEO))

        // frameCount is passed separately and here matches the array's three entries.
        dao.insertFramePayout(FramePayoutEntity(mediaId, inspectionId, floatArrayOf(0f, 12.5f, 30f), frameCount = 3))

        val stored = dao.getFramePayout(mediaId)!!
        // A delta of 0 demands exact float equality on every entry.
        assertArrayEquals(floatArrayOf(0f, 12.5f, 30f), stored.payoutsMm, 0f)
        assertEquals(3, stored.frameCount)
    }
}
