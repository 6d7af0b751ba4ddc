/*
 * A cold flow that maps Preferences to AIServiceSettings lazily, because each collect call
 * collects the source once through a fresh AIServiceSettingsMapCollector.
 */
package com.solvolix.app.data.repository

import androidx.datastore.preferences.core.Preferences

import com.solvolix.app.domain.model.AIServiceSettings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AIServiceSettingsMapFlow(
    private val source: Flow<Preferences>,
    private val repository: SettingsRepositoryImpl
) : Flow<AIServiceSettings> {
    override suspend fun collect(collector: FlowCollector<AIServiceSettings>) {
        // Suspends until the source completes, and source errors propagate to the caller.
        source.collect(AIServiceSettingsMapCollector(collector, repository))
    }
}
