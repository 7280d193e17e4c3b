/*
 * Marker events that the connection callbacks send to the waiting connection steps.
 */
package com.garnelio.robot.pipecrawler

sealed class ConnectEvent {
    object CableConn : ConnectEvent()
    object CrawlerConn : ConnectEvent()
}
