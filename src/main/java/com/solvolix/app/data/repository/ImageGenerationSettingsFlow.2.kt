package com.solvolix.app.data.repository

import com.solvolix.app.domain.model.ImageGenerationSettings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Cold flow: each collect re-collects the source and maps every snapshot. Nothing is cached
 * between collectors.
 */
internal class ImageGenerationSettingsFlow(
    private val flow: Flow<androidx.datastore.preferences.core.Preferences>,
) : Flow<ImageGenerationSettings> {
    override suspend fun collect(collector: FlowCollector<ImageGenerationSettings>) {
        flow.collect(ImageGenerationSettingsMapCollector(collector))
    }
}
