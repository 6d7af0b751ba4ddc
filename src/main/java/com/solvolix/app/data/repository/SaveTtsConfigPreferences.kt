/*
 * Copies each field of a TTSConfig into DataStore preferences under the TTSKeys entries,
 * normalizing the Qwen service URL, the narrator seed and the external service fields before they
 * are written.
 */
package com.solvolix.app.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.solvolix.app.data.repository.SettingsRepositoryImpl.TTSKeys
import com.solvolix.app.domain.model.AIServiceDefaults
import com.solvolix.app.domain.tts.TTSConfig
import com.solvolix.app.domain.tts.TTSProvider

internal fun SettingsRepositoryImpl.saveTTSConfigPreferences(
    preferences: MutablePreferences,
    config: TTSConfig,
) {
    preferences[TTSKeys.PROVIDER] = config.provider.name
    preferences[TTSKeys.API_KEY] = config.apiKey
    preferences[TTSKeys.QWEN_SERVICE_URL] = AIServiceDefaults.normalizeTtsUrl(config.qwenServiceUrl)
    preferences[TTSKeys.SPEED] = config.speed
    preferences[TTSKeys.VOICE] = config.voice
    preferences[TTSKeys.VOLUME] = config.volume
    preferences[TTSKeys.PER_CHARACTER] = config.perCharacterNarration
    // The migration flag is only ever set to true here, and only when saving the DashScope Qwen
    // provider; other providers leave any earlier value untouched.
    if (config.provider == TTSProvider.DASHSCOPE_QWEN) {
        preferences[TTSKeys.DASHSCOPE_PER_CHARACTER_MIGRATED] = true
    }
    preferences[TTSKeys.NARRATOR_VOICE] = config.narratorVoice
    preferences[TTSKeys.NARRATOR_SEED] = normalizeNarratorSeed(config.narratorSeed, TTSConfig())
    // The external base URL, model and voice are trimmed, so stray surrounding whitespace is never
    // persisted.
    preferences[TTSKeys.EXT_BASE_URL] = config.extBaseUrl.trim()
    preferences[TTSKeys.EXT_MODEL] = config.extModel.trim()
    preferences[TTSKeys.EXT_VOICE] = config.extVoice.trim()
}
