package com.garnelio.robot.cctv.di

import com.garnelio.robot.cctv.data.local.ConfigManager
import com.garnelio.robot.cctv.data.remote.SewerAiService
import com.garnelio.robot.cctv.data.repository.SewerAiRepository
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import org.koin.dsl.module

/** SewerAI base URL; the system property points it at a server, loopback by default. */
private val sewerAiBaseUrl: String get() = System.getProperty("sewerai.base.url", "http://127.0.0.1/")

val networkModule = module {
    // Calls without their own key carry the current X-API-Key that addApiKey wrote to the config.
    single {
        val config = get<ConfigManager>()
        OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request()
            val key = config.currConfig.apiKey
            chain.proceed(
                if (key.isEmpty() || request.header("X-API-Key") != null) request
                else request.newBuilder().header("X-API-Key", key).build()
            )
        }.build()
    }
    single {
        Retrofit.Builder()
            .baseUrl(sewerAiBaseUrl)
            .client(get())
            .addConverterFactory(Json { ignoreUnknownKeys = true }.asConverterFactory("application/json".toMediaType()))
            .build()
    }
    single { get<Retrofit>().create(SewerAiService::class.java) }
    single { SewerAiRepository(get()) }
}
