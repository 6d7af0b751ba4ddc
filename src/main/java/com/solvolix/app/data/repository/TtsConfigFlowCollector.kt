/*
 * Builds one TTSConfig per Preferences snapshot and emits it downstream. Parsing the provider,
 * migrating the voice and service URL, and normalizing the narrator seed are left to
 * SettingsRepositoryImpl helpers, which get the raw stored value and a fallback. Speed and volume
 * fall back to 1.0f rather than to defaults, and the narrator voice and external fields fall back
 * to empty strings.
 */
package com.solvolix.app.data.repository

import androidx.datastore.preferences.core.Preferences

import com.solvolix.app.data.repository.SettingsRepositoryImpl.TTSKeys
import com.solvolix.app.domain.tts.TTSConfig

import kotlinx.coroutines.flow.FlowCollector

internal class TtsConfigFlowCollector(
    private val collector: FlowCollector<TTSConfig>,
    private val repository: SettingsRepositoryImpl,
    private val defaults: TTSConfig
) : FlowCollector<Preferences> by FlowCollector<Preferences>(
    { preferences ->
        val provider = repository.parseStoredTTSProvider(
            preferences[TTSKeys.PROVIDER],
            defaults.provider
        )
        /**
         * A key that is stored but blank is also swapped for defaults.apiKey below, so missing and
         * blank keys both end up as the default.
         */
        val apiKey = preferences[TTSKeys.API_KEY]
            ?: defaults.apiKey
        /**
         * Per-character narration uses the parsed provider, and the migration marker counts only
         * when it is stored as true, so a missing marker reads as false.
         */
        val config = TTSConfig(
            provider = provider,
            apiKey = apiKey.ifBlank { defaults.apiKey },
            speed = preferences[TTSKeys.SPEED] ?: 1.0f,
            // Voice migration works on the raw stored provider name, not the parsed one.
            voice = repository.migrateStoredTTSVoice(
                preferences[TTSKeys.PROVIDER],
                preferences[TTSKeys.VOICE],
                defaults
            ),
            volume = preferences[TTSKeys.VOLUME] ?: 1.0f,
            qwenServiceUrl = repository.migrateDefaultQwenTtsUrl(
                preferences[TTSKeys.QWEN_SERVICE_URL]
                    ?: defaults.qwenServiceUrl
            ),
            perCharacterNarration = SettingsRepositoryImpl.resolvePerCharacterNarration(
                provider,
                preferences[TTSKeys.PER_CHARACTER],
                preferences[TTSKeys.DASHSCOPE_PER_CHARACTER_MIGRATED] == true
            ),
            narratorVoice = preferences[TTSKeys.NARRATOR_VOICE] ?: "",
            narratorSeed = repository.normalizeNarratorSeed(
                preferences[TTSKeys.NARRATOR_SEED],
                defaults
            ),
            extBaseUrl = preferences[TTSKeys.EXT_BASE_URL] ?: "",
            extModel = preferences[TTSKeys.EXT_MODEL] ?: "",
            extVoice = preferences[TTSKeys.EXT_VOICE] ?: ""
        )
        collector.emit(config)
    }
)
