/*
 * Turns each Preferences snapshot into ImageGenerationSettings and forwards it downstream. Keys
 * that are absent are filled from a default instance, and the result passes through normalized()
 * before it is emitted.
 */
package com.solvolix.app.data.repository

import androidx.datastore.preferences.core.Preferences

import com.solvolix.app.domain.model.ImageGenerationSettings

import kotlinx.coroutines.flow.FlowCollector

/**
 * Holds no state apart from the downstream reference, so one instance serves one collection.
 */
internal class ImageGenerationSettingsCollector(
    private val downstream: FlowCollector<ImageGenerationSettings>
) : FlowCollector<Preferences> {
    /**
     * A fresh defaults instance is built for each snapshot. Each field is read through its typed
     * key, so a stored WIDTH is used while an unset HEIGHT takes defaults.height.
     */
    override suspend fun emit(value: Preferences) {
        // Missing keys fall back to the model's defaults.
        val defaults = ImageGenerationSettings()
        // normalized() runs on every emission, including the all-defaults case where no image keys
        // are stored, so downstream only ever receives normalized values.
        downstream.emit(
            ImageGenerationSettings(
                apiKey = value[SettingsRepositoryImpl.ImageKeys.API_KEY] ?: defaults.apiKey,
                width = value[SettingsRepositoryImpl.ImageKeys.WIDTH] ?: defaults.width,
                height = value[SettingsRepositoryImpl.ImageKeys.HEIGHT] ?: defaults.height,
                steps = value[SettingsRepositoryImpl.ImageKeys.STEPS] ?: defaults.steps,
                cfg = value[SettingsRepositoryImpl.ImageKeys.CFG] ?: defaults.cfg,
                artStyle = value[SettingsRepositoryImpl.ImageKeys.ART_STYLE] ?: defaults.artStyle,
                externalWidth = value[SettingsRepositoryImpl.ImageKeys.EXTERNAL_WIDTH] ?: defaults.externalWidth,
                externalHeight = value[SettingsRepositoryImpl.ImageKeys.EXTERNAL_HEIGHT] ?: defaults.externalHeight,
                externalQuality = value[SettingsRepositoryImpl.ImageKeys.EXTERNAL_QUALITY] ?: defaults.externalQuality,
                externalBackground = value[SettingsRepositoryImpl.ImageKeys.EXTERNAL_BACKGROUND] ?: defaults.externalBackground,
                externalOutputFormat = value[SettingsRepositoryImpl.ImageKeys.EXTERNAL_OUTPUT_FORMAT] ?: defaults.externalOutputFormat,
                externalInputFidelity = value[SettingsRepositoryImpl.ImageKeys.EXTERNAL_INPUT_FIDELITY] ?: defaults.externalInputFidelity
            ).normalized()
        )
    }
}
