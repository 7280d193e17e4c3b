/*
 * Declares the Room database over nine entity tables at schema version 11, with one auto-migration
 * per step from 1 to 11, so Room upgrades a database from any older version by running the steps
 * in sequence. Raising the version needs a matching migration entry so the chain stays continuous.
 * The entities listed here define the expected schema that Room checks after migrating.
 */
package com.garnelio.robot.cctv.data.local

import androidx.room.AutoMigration
import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.garnelio.robot.cctv.data.local.converter.CrawlerConverters
import com.garnelio.robot.cctv.data.local.dao.GarnelioDao
import com.garnelio.robot.cctv.data.local.entity.AccountEntity
import com.garnelio.robot.cctv.data.local.entity.ComponentUsageEntity
import com.garnelio.robot.cctv.data.local.entity.DistCountEntity
import com.garnelio.robot.cctv.data.local.entity.FramePayoutEntity
import com.garnelio.robot.cctv.data.local.entity.InspectionEntity
import com.garnelio.robot.cctv.data.local.entity.MediaEntity
import com.garnelio.robot.cctv.data.local.entity.TelemetrySampleEntity
import com.garnelio.robot.cctv.data.local.entity.WaterMarkEntity
import com.garnelio.robot.cctv.data.local.entity.WifiEntity

/**
 * Room generates the concrete subclass and the garnelioDao implementation.
 */
@Database(
    entities = [
        WaterMarkEntity::class, WifiEntity::class, InspectionEntity::class, MediaEntity::class,
        DistCountEntity::class, ComponentUsageEntity::class, TelemetrySampleEntity::class,
        AccountEntity::class, FramePayoutEntity::class,
    ],
    version = 11,
    autoMigrations = [
        AutoMigration(1, 2), AutoMigration(2, 3), AutoMigration(3, 4), AutoMigration(4, 5),
        AutoMigration(5, 6), AutoMigration(6, 7), AutoMigration(7, 8), AutoMigration(8, 9),
        AutoMigration(9, 10), AutoMigration(10, 11),
    ],
)
/**
 * Registering CrawlerConverters at database level makes its conversions available to every entity
 * and to the DAO.
 */
@TypeConverters(CrawlerConverters::class)
abstract class AppDatabase : RoomDatabase() {
    /**
     * Callers reach all tables through this single DAO.
     */
    abstract fun garnelioDao(): GarnelioDao
}
