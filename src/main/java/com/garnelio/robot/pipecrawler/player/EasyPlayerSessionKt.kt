/*
 * Key argument that EasyPlayerSession passes to the EasyPlayerClient constructor.
 */
@file:JvmName("EasyPlayerSessionKt")

package com.garnelio.robot.pipecrawler.player

internal const val EASY_PLAYER_KEY = "EasyPlayer is free!"
