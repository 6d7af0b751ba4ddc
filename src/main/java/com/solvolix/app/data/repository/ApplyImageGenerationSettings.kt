/*
 * Copies an image-generation settings object into preferences that are being edited. It writes all
 * twelve image keys, and every value comes from a normalized copy rather than from the raw
 * argument.
 */
package com.solvolix.app.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.solvolix.app.domain.model.ImageGenerationSettings

internal suspend fun applyImageGenerationSettings(
    preferences: MutablePreferences,
    settings: ImageGenerationSettings
) {
    // Every write below reads from s, so writing from settings directly would skip normalization.
    val s = settings.normalized()
    // This overwrites any earlier stored key with the normalized value.
    preferences[SettingsRepositoryImpl.ImageKeys.API_KEY] = s.apiKey
    preferences[SettingsRepositoryImpl.ImageKeys.WIDTH] = s.width
    preferences[SettingsRepositoryImpl.ImageKeys.HEIGHT] = s.height
    preferences[SettingsRepositoryImpl.ImageKeys.STEPS] = s.steps
    preferences[SettingsRepositoryImpl.ImageKeys.CFG] = s.cfg
    preferences[SettingsRepositoryImpl.ImageKeys.ART_STYLE] = s.artStyle
    preferences[SettingsRepositoryImpl.ImageKeys.EXTERNAL_QUALITY] = s.externalQuality
    preferences[SettingsRepositoryImpl.ImageKeys.EXTERNAL_WIDTH] = s.externalWidth
    preferences[SettingsRepositoryImpl.ImageKeys.EXTERNAL_HEIGHT] = s.externalHeight
    preferences[SettingsRepositoryImpl.ImageKeys.EXTERNAL_BACKGROUND] = s.externalBackground
    preferences[SettingsRepositoryImpl.ImageKeys.EXTERNAL_OUTPUT_FORMAT] = s.externalOutputFormat
    preferences[SettingsRepositoryImpl.ImageKeys.EXTERNAL_INPUT_FIDELITY] = s.externalInputFidelity
}
