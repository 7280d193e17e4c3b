/*
 * Builds the version 1 schema by hand, stores one active inspection and marks the file as
 * user_version 1, then lets the DAO from Koin open it. Opening must run every migration up to 11.
 * The old row must survive with defaults in its added columns, tables added since version 1 must
 * answer queries, and the file on disk must end at version 11.
 */
package com.garnelio.robot.cctv.data.local

import android.database.sqlite.SQLiteDatabase
import com.garnelio.robot.cctv.data.local.dao.GarnelioDao
import com.garnelio.robot.cctv.data.local.entity.AccountEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppDatabaseMigrationTest {

    /**
     * Closing the database through Koin releases the file before Koin stops.
     */
    @After
    fun tearDown() = closeDataKoin()

    /** The version 1 schema: version 11 less what the migrations 1 -> 11 add. */
    private val version1 = listOf(
        "CREATE TABLE `water_marks` (`key` TEXT NOT NULL, `lable` TEXT NOT NULL, `text` TEXT NOT NULL, `bmp` BLOB, `point` TEXT NOT NULL, `gravity` INTEGER, `top` INTEGER NOT NULL, `left` INTEGER NOT NULL, `right` INTEGER NOT NULL, `bottom` INTEGER NOT NULL, `textSize` REAL NOT NULL, `textColor` INTEGER NOT NULL, `background` INTEGER NOT NULL, `enabled` INTEGER NOT NULL, `bmpSize` TEXT, PRIMARY KEY(`key`))",
        "CREATE TABLE `WifiEntity` (`ssid` TEXT NOT NULL, `password` TEXT, `type` TEXT NOT NULL, `ip` TEXT, `deviceType` TEXT, PRIMARY KEY(`ssid`))",
        "CREATE TABLE `inspections` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `surveyedBy` TEXT NOT NULL, `certification` TEXT NOT NULL, `location` TEXT NOT NULL, `date` INTEGER NOT NULL, `notes` TEXT NOT NULL, `upstreamMh` TEXT NOT NULL, `downstreamMh` TEXT NOT NULL, `surveyDir` TEXT NOT NULL, `surveyReason` TEXT NOT NULL, `workOrder` TEXT NOT NULL, `flowControl` TEXT NOT NULL, `preCleaning` TEXT NOT NULL, `pipeUse` TEXT NOT NULL, `pipeShape` TEXT NOT NULL, `pipeMaterial` TEXT NOT NULL, `pipeDia` TEXT NOT NULL, `pipeLength` TEXT NOT NULL, `pipeRelining` TEXT NOT NULL, `pressurePipe` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `weather` TEXT NOT NULL, `isActive` INTEGER NOT NULL)",
        "CREATE TABLE `inspection_media` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `inspectionId` INTEGER NOT NULL, `path` TEXT NOT NULL, `type` TEXT NOT NULL, `parentId` INTEGER, FOREIGN KEY(`inspectionId`) REFERENCES `inspections`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
        "CREATE INDEX `index_inspection_media_inspectionId` ON `inspection_media` (`inspectionId`)",
        "CREATE TABLE `DistCount` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `videoPath` TEXT NOT NULL, `startTime` INTEGER NOT NULL, `sartDis` REAL NOT NULL, `finishDis` REAL NOT NULL, `finishTime` INTEGER NOT NULL, `countDis` INTEGER NOT NULL)",
        "CREATE TABLE `component_usage` (`macAddress` TEXT NOT NULL, `componentType` INTEGER NOT NULL, `totalDurationMillis` INTEGER NOT NULL, `totalDistanceMm` INTEGER NOT NULL, PRIMARY KEY(`macAddress`))",
    )

    @Test
    fun databaseCreatedAtVersion1OpensAtVersion11WithItsRows() = runBlocking {
        // This must be the file the app's database opens; otherwise the DAO would see a new empty
        // database and find no active row.
        val file = RuntimeEnvironment.getApplication().getDatabasePath("garnelio.db")
        // The databases directory may not exist yet in the test environment.
        file.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            version1.forEach(db::execSQL)
            // The two placeholders bind surveyedBy and location. isActive is 1, so
            // getActiveInspectionFlow returns this row.
            db.execSQL(
                "INSERT INTO inspections (surveyedBy, certification, location, date, notes, upstreamMh, downstreamMh, surveyDir, surveyReason, workOrder, flowControl, preCleaning, pipeUse, pipeShape, pipeMaterial, pipeDia, pipeLength, pipeRelining, pressurePipe, createdAt, weather, isActive) VALUES (?, '', ?, 0, '', '', '', '', '', '', '', '', '', '', '', '', '', '', 0, 0, '', 1)",
                arrayOf("Ann", "MAIN"),
            )
            // Sets SQLite's user_version, the version the opener migrates from.
            db.version = 1
        }

        // The database is opened and migrated no later than the first query below.
        val dao = dataKoin().get<GarnelioDao>()

        val kept = dao.getActiveInspectionFlow().first()!!
        // city and pressureValue do not exist at version 1, so these empty strings come from the
        // migrations' defaults.
        assertEquals(listOf("Ann", "MAIN", "", ""), listOf(kept.surveyedBy, kept.location, kept.city, kept.pressureValue))
        assertEquals(true, kept.isImperial)
        assertEquals(emptyMap<String, String>(), kept.inspectionSidMap)
        // The accounts, telemetry and frame payout queries touch tables the version 1 schema
        // lacks, so they fail unless the migrations created them. Empty tables give 0 and null.
        dao.insertAccounts(listOf(AccountEntity("s1", "acme", "key")))
        assertEquals(listOf("s1"), dao.getAllAccounts().first().map { it.sid })
        assertEquals(0, dao.countTelemetrySamples(1))
        assertEquals(null, dao.getFramePayout(1))
        // Reopens the file read-only to read user_version directly, without going through the DAO.
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { assertEquals(11, it.version) }
    }
}
