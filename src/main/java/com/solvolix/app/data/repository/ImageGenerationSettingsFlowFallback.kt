/*
 * Emits a default-constructed ImageGenerationSettings and discards the given Throwable, the same
 * as emitDefaultImageGenerationSettings.
 */
package com.solvolix.app.data.repository

import com.solvolix.app.domain.model.ImageGenerationSettings

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<ImageGenerationSettings>.emitDefaultImageGenerationSettingsFlow(
    e: Throwable,
) {
    emit(ImageGenerationSettings())
}
