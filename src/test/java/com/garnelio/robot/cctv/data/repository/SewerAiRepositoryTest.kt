package com.garnelio.robot.cctv.data.repository

import com.garnelio.robot.cctv.di.networkModule
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

class SewerAiRepositoryTest {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    @After
    fun tearDown() {
        stopKoin()
        server.stop(0)
        System.clearProperty("sewerai.base.url")
    }

    @Test
    fun accountsAreFetchedWithTheApiKey() = runBlocking {
        var asked = ""
        server.createContext("/") { exchange ->
            asked = "${exchange.requestURI} ${exchange.requestHeaders.getFirst("X-API-Key")}"
            val body = """{"count":1,"results":[{"sid":"acc1","name":"Acme","permission":"owner","extra":1}]}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        System.setProperty("sewerai.base.url", "http://127.0.0.1:${server.address.port}/")

        val repository = startKoin { modules(networkModule) }.koin.get<SewerAiRepository>()
        val accounts = repository.fetchAccounts("key-1").getOrThrow()

        assertEquals("/accounts?limit=30&offset=0 key-1", asked)
        assertEquals(listOf("acc1" to "Acme"), accounts.results.map { it.sid to it.name })
    }
}
