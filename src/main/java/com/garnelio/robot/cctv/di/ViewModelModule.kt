package com.garnelio.robot.cctv.di

import org.koin.core.annotation.ComponentScan
import org.koin.core.annotation.Module

/**
 * Holder of the @KoinViewModel classes; its definitions stand in
 * org.koin.ksp.generated.com_garnelio_robot_cctv_di_ViewModelModule.
 */
@Module
@ComponentScan("com.garnelio.robot.cctv")
class ViewModelModule
