package com.garnelio.robot.cctv.data.local

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/**
 * Creates the accounts table keyed by the text sid, taking the schema from 3 to 4.
 */
class AppDatabase_AutoMigration_3_4_Impl: Migration(3, 4) {
    override fun migrate(connection: SQLiteConnection) {
        // Every column is NOT NULL with no default, so each insert must supply all of them.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `accounts` (`sid` TEXT NOT NULL, `name` TEXT NOT NULL, `apiKey` TEXT NOT NULL, `permission` TEXT NOT NULL, `created` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`sid`))")
    }
}
