/*
 * Adapts a downstream settings collector into a Preferences collector, so each Preferences
 * snapshot is converted by aiServiceSettingsFrom and forwarded as exactly one emission.
 */
package com.solvolix.app.data.repository

import androidx.datastore.preferences.core.Preferences

import com.solvolix.app.domain.model.AIServiceSettings

import kotlinx.coroutines.flow.FlowCollector

internal class AIServiceSettingsMapCollector(
    private val collector: FlowCollector<AIServiceSettings>,
    private val repository: SettingsRepositoryImpl
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(repository.aiServiceSettingsFrom(value))
    }
}
