/*
 * Forwards each Preferences snapshot downstream after converting it with the repository's
 * aiServiceSettingsFrom.
 */
package com.solvolix.app.data.repository

import androidx.datastore.preferences.core.Preferences

import com.solvolix.app.domain.model.AIServiceSettings

import kotlinx.coroutines.flow.FlowCollector

internal class AiServiceSettingsCollector(
    private val downstream: FlowCollector<AIServiceSettings>,
    private val impl: SettingsRepositoryImpl
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Emission suspends until downstream finishes handling the value, so the upstream
        // preferences flow is paced by the consumer.
        downstream.emit(impl.aiServiceSettingsFrom(value))
    }
}
