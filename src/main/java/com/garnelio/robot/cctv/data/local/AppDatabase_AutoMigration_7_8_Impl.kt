package com.garnelio.robot.cctv.data.local

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection

class AppDatabase_AutoMigration_7_8_Impl: Migration(7, 8) {
    override fun migrate(connection: SQLiteConnection) {
        // Version 8 changed none of the tables this schema keeps.
    }
}
