/*
 * Exposes image generation settings as a cold flow over the preferences source, and delegates the
 * per-snapshot mapping to ImageGenerationSettingsCollector.
 */
package com.solvolix.app.data.repository

import androidx.datastore.preferences.core.Preferences

import com.solvolix.app.domain.model.ImageGenerationSettings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each stored preferences snapshot to image generation settings.
internal class ImageGenerationSettingsFlow(
    private val flow: Flow<Preferences>
) : Flow<ImageGenerationSettings> {
    override suspend fun collect(collector: FlowCollector<ImageGenerationSettings>) {
        // A new adapter is created for each collect, so concurrent collectors share no
        // per-collection objects.
        flow.collect(ImageGenerationSettingsCollector(collector))
    }
}
