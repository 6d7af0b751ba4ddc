/*
 * A stateless singleton whose function type matches the receiver-plus-cause action shape that
 * Flow.catch accepts; the cause is ignored.
 */
package com.solvolix.app.data.repository

import com.solvolix.app.domain.model.AIServiceSettings

import kotlinx.coroutines.flow.FlowCollector

// Emits default settings when the settings flow fails.
internal object AIServiceSettingsFlowFallback : suspend (FlowCollector<AIServiceSettings>, Throwable) -> Unit {
    override suspend fun invoke(collector: FlowCollector<AIServiceSettings>, cause: Throwable) {
        // A fresh default instance is built on every failure.
        collector.emit(AIServiceSettings())
    }
}
