package com.garnelio.robot.cctv.data.local

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/**
 * Adds wallClockMs to telemetry_samples as a non-null integer; samples recorded before version 7
 * read 0 there.
 */
class AppDatabase_AutoMigration_6_7_Impl: Migration(6, 7) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `telemetry_samples` ADD COLUMN `wallClockMs` INTEGER NOT NULL DEFAULT 0")
    }
}
