package com.garnelio.robot.cctv.data.local

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/**
 * Adds pressureValue as non-null text to inspections; rows existing at the upgrade to version 10
 * get an empty string.
 */
class AppDatabase_AutoMigration_9_10_Impl: Migration(9, 10) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `inspections` ADD COLUMN `pressureValue` TEXT NOT NULL DEFAULT ''")
    }
}
