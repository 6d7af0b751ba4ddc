package com.solvolix.app.data.repository

import com.solvolix.app.domain.model.AIServiceSettings

import kotlinx.coroutines.flow.FlowCollector

// Emits default settings when reading the stored settings fails.
internal object AIServiceSettingsFallback : suspend (FlowCollector<AIServiceSettings>, Throwable) -> Unit {
    /**
     * The cause is ignored: any Throwable yields one AIServiceSettings() built from constructor
     * defaults.
     */
    override suspend fun invoke(collector: FlowCollector<AIServiceSettings>, cause: Throwable) {
        collector.emit(AIServiceSettings())
    }
}
