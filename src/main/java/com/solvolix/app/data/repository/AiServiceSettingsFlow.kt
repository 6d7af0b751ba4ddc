/*
 * Wraps a Preferences flow so that collectors receive AI settings, with the per-snapshot
 * conversion done by AiServiceSettingsCollector.
 */
package com.solvolix.app.data.repository

import androidx.datastore.preferences.core.Preferences

import com.solvolix.app.domain.model.AIServiceSettings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each stored preferences snapshot to AI service settings.
internal class AiServiceSettingsFlow(
    private val flow: Flow<Preferences>,
    private val impl: SettingsRepositoryImpl
) : Flow<AIServiceSettings> {
    override suspend fun collect(collector: FlowCollector<AIServiceSettings>) {
        // Each collect call starts a fresh upstream collection with its own adapter, so the flow
        // stays cold and separate collectors stay independent.
        flow.collect(AiServiceSettingsCollector(collector, impl))
    }
}
