package com.garnelio.robot.cctv.data.local

import android.app.Application
import com.garnelio.robot.cctv.di.dataModule
import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RuntimeEnvironment

/** The program's Koin if the app started it, else one holding dataModule for this test's app. */
internal fun dataKoin(): Koin = GlobalContext.getOrNull() ?: startKoin {
    androidContext(RuntimeEnvironment.getApplication() as Application)
    modules(dataModule)
}.koin

internal fun closeDataKoin() {
    GlobalContext.getOrNull()?.let { runCatching { it.get<AppDatabase>().close() } }
    stopKoin()
}
