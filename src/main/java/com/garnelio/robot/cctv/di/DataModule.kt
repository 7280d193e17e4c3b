/*
 * Registers the app's local-data singletons with Koin: config, storage, events, gamepad, the Room
 * database and its DAO, telemetry and the scanner.
 */
package com.garnelio.robot.cctv.di

import androidx.room.Room
import com.garnelio.robot.cctv.data.local.ApkUpdateScanner
import com.garnelio.robot.cctv.data.local.AppDatabase
import com.garnelio.robot.cctv.data.local.ConfigManager
import com.garnelio.robot.cctv.data.local.GamepadManager
import com.garnelio.robot.cctv.data.local.StorageManager
import com.garnelio.robot.cctv.data.local.TelemetryCsvExporter
import com.garnelio.robot.cctv.data.local.TelemetryRecorder
import com.garnelio.robot.pipecrawler.data.local.CctvEventManager
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val dataModule = module {
    single { ConfigManager(androidContext()) }
    single { StorageManager() }
    single { CctvEventManager() }
    // Each get() is resolved by parameter type, so every constructor argument here needs a
    // registered definition.
    single { GamepadManager(androidContext(), get(), get()) }
    single { Room.databaseBuilder(androidContext(), AppDatabase::class.java, "garnelio.db").build() }
    // The DAO is taken from the one database singleton, so every consumer shares a single Room
    // instance.
    single { get<AppDatabase>().garnelioDao() }
    single { TelemetryRecorder(get(), get()) }
    single { TelemetryCsvExporter(get()) }
    single { ApkUpdateScanner() }
}
