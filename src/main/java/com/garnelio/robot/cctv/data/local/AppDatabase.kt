package com.garnelio.robot.cctv.data.local

import androidx.room.RoomDatabase
import com.garnelio.robot.cctv.data.local.dao.GarnelioDao

/**
 * Room generates the concrete subclass and the garnelioDao implementation.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun garnelioDao(): GarnelioDao
}
