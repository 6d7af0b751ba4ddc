/*
 * Ignores the passed error and emits a default-constructed ImageGenerationSettings, so the
 * collector still receives a value.
 */
package com.solvolix.app.data.repository

import com.solvolix.app.domain.model.ImageGenerationSettings

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<ImageGenerationSettings>.emitDefaultImageGenerationSettings(
    e: Throwable,
) {
    emit(ImageGenerationSettings())
}
