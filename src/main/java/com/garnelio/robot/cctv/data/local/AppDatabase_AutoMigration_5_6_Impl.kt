package com.garnelio.robot.cctv.data.local

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/**
 * Adds a non-null inspectionId text column to inspections; rows from before version 6 receive an
 * empty string.
 */
class AppDatabase_AutoMigration_5_6_Impl : Migration(5, 6) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `inspections` ADD COLUMN `inspectionId` TEXT NOT NULL DEFAULT ''")
    }
}
