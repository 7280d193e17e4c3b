package com.garnelio.robot.cctv.data.local

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/**
 * Adds a nullable email text column to accounts; rows present before the upgrade get an empty
 * string, not null.
 */
class AppDatabase_AutoMigration_4_5_Impl: Migration(4, 5) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `accounts` ADD COLUMN `email` TEXT DEFAULT ''")
    }
}
