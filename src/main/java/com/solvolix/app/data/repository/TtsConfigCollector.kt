/*
 * Turns each preferences snapshot into a TTSConfig and emits it downstream. Missing keys fall back
 * to the supplied defaults or to fixed values. The provider, voice, Qwen URL, per-character
 * narration and narrator seed are resolved through repository helpers that receive the stored
 * values. TtsConfigMappedFlow builds one of these collectors per collection.
 */
package com.solvolix.app.data.repository

import androidx.datastore.preferences.core.Preferences
import com.solvolix.app.domain.tts.TTSConfig
import kotlinx.coroutines.flow.FlowCollector

internal class TtsConfigCollector(
    private val downstream: FlowCollector<TTSConfig>,
    private val repository: SettingsRepositoryImpl,
    private val defaults: TTSConfig
) : FlowCollector<Preferences> {
    override suspend fun emit(preferences: Preferences) {
        val rawProvider = preferences[SettingsRepositoryImpl.TTSKeys.PROVIDER]
        // The raw provider string is kept separately because the voice migration below needs the
        // stored value, not the parsed provider.
        val provider = repository.parseStoredTTSProvider(rawProvider, defaults.provider)
        val storedApiKey = preferences[SettingsRepositoryImpl.TTSKeys.API_KEY] ?: defaults.apiKey
        // A blank stored key falls back to the default key.
        val apiKey = if (storedApiKey.isNotBlank()) storedApiKey else defaults.apiKey

        // Speed and volume default to 1.0f rather than to the defaults object, and the narrator
        // voice defaults to an empty string. The per-character migration counts as applied only
        // when its flag is exactly true, so a missing flag is treated as false.
        downstream.emit(
            TTSConfig(
                provider = provider,
                apiKey = apiKey,
                speed = preferences[SettingsRepositoryImpl.TTSKeys.SPEED] ?: 1.0f,
                voice = repository.migrateStoredTTSVoice(
                    storedProvider = rawProvider,
                    storedVoice = preferences[SettingsRepositoryImpl.TTSKeys.VOICE],
                    defaults = defaults
                ),
                volume = preferences[SettingsRepositoryImpl.TTSKeys.VOLUME] ?: 1.0f,
                qwenServiceUrl = repository.migrateDefaultQwenTtsUrl(
                    preferences[SettingsRepositoryImpl.TTSKeys.QWEN_SERVICE_URL]
                        ?: defaults.qwenServiceUrl
                ),
                perCharacterNarration = SettingsRepositoryImpl.resolvePerCharacterNarration(
                    provider = provider,
                    storedValue = preferences[SettingsRepositoryImpl.TTSKeys.PER_CHARACTER],
                    dashScopeMigrationApplied = preferences[SettingsRepositoryImpl.TTSKeys.DASHSCOPE_PER_CHARACTER_MIGRATED] == true
                ),
                narratorVoice = preferences[SettingsRepositoryImpl.TTSKeys.NARRATOR_VOICE] ?: "",
                narratorSeed = repository.normalizeNarratorSeed(
                    preferences[SettingsRepositoryImpl.TTSKeys.NARRATOR_SEED],
                    defaults
                ),
                extBaseUrl = preferences[SettingsRepositoryImpl.TTSKeys.EXT_BASE_URL] ?: defaults.extBaseUrl,
                extModel = preferences[SettingsRepositoryImpl.TTSKeys.EXT_MODEL] ?: defaults.extModel,
                extVoice = preferences[SettingsRepositoryImpl.TTSKeys.EXT_VOICE] ?: defaults.extVoice
            )
        )
    }
}
