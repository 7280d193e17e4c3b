/*
 * Moves the schema from 2 to 3 by creating telemetry_samples, tied to inspection_media, together
 * with its lookup indexes.
 */
package com.garnelio.robot.cctv.data.local

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

class AppDatabase_AutoMigration_2_3_Impl: Migration(2, 3) {
    override fun migrate(connection: SQLiteConnection) {
        // ON DELETE CASCADE removes a media row's samples when that media row is deleted;
        // inspectionId carries no foreign key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `telemetry_samples` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `mediaId` INTEGER NOT NULL, `inspectionId` INTEGER NOT NULL, `offsetMs` INTEGER NOT NULL, `cableDistanceMm` REAL NOT NULL, `pitchDeg` REAL NOT NULL, `rollDeg` REAL NOT NULL, `triggerReason` INTEGER NOT NULL DEFAULT 0, FOREIGN KEY(`mediaId`) REFERENCES `inspection_media`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_telemetry_samples_mediaId` ON `telemetry_samples` (`mediaId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_telemetry_samples_inspectionId` ON `telemetry_samples` (`inspectionId`)")
        // The composite index lets SQLite find one media's samples in offsetMs order without a
        // separate sort.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_telemetry_samples_mediaId_offsetMs` ON `telemetry_samples` (`mediaId`, `offsetMs`)")
    }

}
