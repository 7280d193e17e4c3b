/*
 * Registers Koin singletons after including three other modules, binding UiStyleProvider to
 * DesenderUiStyleProvider and building RtspUrlTool from the container's ConfigManager.
 */
package com.garnelio.robot.cctv.di

import com.garnelio.robot.cctv.data.local.ConfigManager
import com.garnelio.robot.cctv.ui.DesenderUiStyleProvider
import com.garnelio.robot.pipecrawler.ui.UiStyleProvider
import com.garnelio.robot.pipecrawler.utils.RtspUrlTool
import org.koin.dsl.module

val garnelioModule = module {
    includes(conversationModule, dataModule, networkModule)
    single<UiStyleProvider> {
        DesenderUiStyleProvider()
    }
    single() {
        val configManager = get<ConfigManager>()
        RtspUrlTool(configManager)
    }

}
