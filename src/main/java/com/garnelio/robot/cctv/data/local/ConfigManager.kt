/*
 * Persists a single AppConfig as a JSON string under one key of a preferences DataStore and
 * exposes it as a flow and a cached state. `configFlow` decodes each stored snapshot, falling back
 * to defaults when the key is absent or the JSON fails to decode. `configState` collects that flow
 * eagerly in the class's own scope, so `currConfig` returns defaults until the first snapshot
 * arrives. `updateConfig` performs read, transform and write inside one DataStore edit.
 */
package com.garnelio.robot.cctv.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.garnelio.robot.cctv.data.model.AppConfig
import com.garnelio.robot.pipecrawler.utils.LogPlus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The delegate is top-level, so every ConfigManager built from the same Context shares one
 * DataStore for the "app_config" file.
 */
private val Context.configDataStore: DataStore<Preferences> by preferencesDataStore(name = "app_config")

private fun Context.getDataStore(): DataStore<Preferences> = configDataStore

class ConfigManager(private val context: Context) {

    // 实例 Json (处理兼容性)
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    private val CONFIG_KEY = stringPreferencesKey("app_config_json")
    /**
     * This scope keeps `configState` collecting for as long as the instance lives.
     */
    private val scope = CoroutineScope(SupervisorJob())

    /** 提供对 Flow 的公共访问。 */
    val configFlow: Flow<AppConfig> = context
        .getDataStore()
        .data
        .map { prefs ->
            val jsonStr = prefs[CONFIG_KEY]
            if (jsonStr != null) {
                try {
                    json.decodeFromString<AppConfig>(jsonStr)
                } catch (e: Exception) {
                    LogPlus.w("我来解析===>${e.message}")
                    AppConfig()
                }
            } else AppConfig()
        }

    /**
     * Eagerly starts collecting at construction. Until DataStore emits, the value is a fresh
     * AppConfig().
     */
    val configState: StateFlow<AppConfig> = configFlow.stateIn(scope, SharingStarted.Eagerly, AppConfig())

    val currConfig:AppConfig get() = configState.value

    /**
     * 读取当前配置，经 transform 转换后写回 DataStore；写入成功返回 true，失败返回 false。
     * The current config is both the receiver and the argument, so `{ copy(...) }` and
     * `{ it.copy(...) }` both work.
     */
    suspend fun updateConfig(transform: AppConfig.(AppConfig)->AppConfig): Boolean {
        try {
            // DataStore runs edits one after another, so concurrent updates each see the previous
            // write instead of overwriting it.
            context.getDataStore().edit { preferences ->
                val currentJsonStr = preferences[CONFIG_KEY]

                // 解析旧数据 (如果旧数据结构变化，这里需要自己处理迁移，或者在 AppConfig 里加默认值处理)
                val currentConfig = if (currentJsonStr != null) {
                    try {
                        // The stored value is decoded here rather than read from `configState`, so
                        // the transform acts on persisted data even if the state has not caught
                        // up.
                        json.decodeFromString<AppConfig>(currentJsonStr)
                    } catch (e: Exception) {
                        // 解析失败时重置为默认配置
                        AppConfig()
                    }
                } else {
                    AppConfig()
                }
                val newConfig = currentConfig.transform(currentConfig)
                val newJsonStr = json.encodeToString(newConfig)
                preferences[CONFIG_KEY] = newJsonStr
            }
            return true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure, including one thrown by the transform or by encoding, is logged
            // and yields false.
            LogPlus.e("DataStore写入失败: ${e.message}")
        }
        return false
    }

    suspend fun updateConfig(newConfig: AppConfig) {
        // The stored config is ignored, and the Boolean result is dropped, so a failed write is
        // only logged.
        updateConfig { newConfig }
    }
}
