/*
 * Moves the Room schema from version 8 to 9. It adds the frame_payouts table, keyed by mediaId,
 * plus an index on mediaId. IF NOT EXISTS leaves an existing table or index untouched.
 */
package com.garnelio.robot.cctv.data.local

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

class AppDatabase_AutoMigration_8_9_Impl: Migration(8, 9) {
    override fun migrate(connection: SQLiteConnection) {
        // The foreign key to inspection_media uses ON DELETE CASCADE, so deleting a media row also
        // deletes its payout row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `frame_payouts` (`mediaId` INTEGER NOT NULL, `inspectionId` INTEGER NOT NULL, `payoutsMm` BLOB NOT NULL, `frameCount` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`mediaId`), FOREIGN KEY(`mediaId`) REFERENCES `inspection_media`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_frame_payouts_mediaId` ON `frame_payouts` (`mediaId`)")
    }
}
