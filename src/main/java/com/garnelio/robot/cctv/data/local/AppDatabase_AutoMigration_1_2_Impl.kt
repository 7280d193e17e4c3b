package com.garnelio.robot.cctv.data.local

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/**
 * Adds isImperial to inspections as a non-null integer; every row present before the upgrade gets
 * 1.
 */
class AppDatabase_AutoMigration_1_2_Impl : Migration(1, 2) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `inspections` ADD COLUMN `isImperial` INTEGER NOT NULL DEFAULT 1")
    }
}
