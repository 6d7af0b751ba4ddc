/*
 * Turns DataStore Preferences snapshots into ImageGenerationSettings for a wrapped downstream
 * collector. Each snapshot passed to emit is read key by key using
 * SettingsRepositoryImpl.ImageKeys. Any key that is absent takes its value from a
 * default-constructed ImageGenerationSettings. The merged object goes through normalized() before
 * it is forwarded downstream.
 */
package com.solvolix.app.data.repository

import com.solvolix.app.data.repository.SettingsRepositoryImpl.ImageKeys
import com.solvolix.app.domain.model.ImageGenerationSettings

import kotlinx.coroutines.flow.FlowCollector

/**
 * Holds only the downstream collector and keeps no per-snapshot state, so any number of snapshots
 * can pass through one instance.
 */
internal class ImageGenerationSettingsMapCollector(
    private val collector: FlowCollector<ImageGenerationSettings>,
) : FlowCollector<androidx.datastore.preferences.core.Preferences> {
    override suspend fun emit(value: androidx.datastore.preferences.core.Preferences) {
        // Defaults are rebuilt on every emit, so each fallback always matches the constructor's
        // current defaults instead of repeating literals here.
        val defaults = ImageGenerationSettings()
        // normalized() runs on the fully merged object, so stored values and defaults both pass
        // through it. For example, a stored WIDTH with no stored HEIGHT gives the stored width
        // plus the default height before normalizing.
        collector.emit(
            ImageGenerationSettings(
                apiKey = value[ImageKeys.API_KEY] ?: defaults.apiKey,
                width = value[ImageKeys.WIDTH] ?: defaults.width,
                height = value[ImageKeys.HEIGHT] ?: defaults.height,
                steps = value[ImageKeys.STEPS] ?: defaults.steps,
                cfg = value[ImageKeys.CFG] ?: defaults.cfg,
                artStyle = value[ImageKeys.ART_STYLE] ?: defaults.artStyle,
                externalWidth = value[ImageKeys.EXTERNAL_WIDTH] ?: defaults.externalWidth,
                externalHeight = value[ImageKeys.EXTERNAL_HEIGHT] ?: defaults.externalHeight,
                externalQuality = value[ImageKeys.EXTERNAL_QUALITY] ?: defaults.externalQuality,
                externalBackground = value[ImageKeys.EXTERNAL_BACKGROUND] ?: defaults.externalBackground,
                externalOutputFormat = value[ImageKeys.EXTERNAL_OUTPUT_FORMAT] ?: defaults.externalOutputFormat,
                externalInputFidelity = value[ImageKeys.EXTERNAL_INPUT_FIDELITY] ?: defaults.externalInputFidelity,
            ).normalized()
        )
    }
}
