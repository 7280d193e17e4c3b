/*
 * Moves the schema from 10 to 11 by adding city, pipeWidth and pipeHeight text columns to
 * inspections.
 */
package com.garnelio.robot.cctv.data.local

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

class AppDatabase_AutoMigration_10_11_Impl: Migration(10, 11) {
    override fun migrate(connection: SQLiteConnection) {
        // NOT NULL columns need a DEFAULT so SQLite can fill existing rows; each inspection gets
        // an empty string.
        connection.execSQL("ALTER TABLE `inspections` ADD COLUMN `city` TEXT NOT NULL DEFAULT ''")
        connection.execSQL("ALTER TABLE `inspections` ADD COLUMN `pipeWidth` TEXT NOT NULL DEFAULT ''")
        connection.execSQL("ALTER TABLE `inspections` ADD COLUMN `pipeHeight` TEXT NOT NULL DEFAULT ''")
    }
}
