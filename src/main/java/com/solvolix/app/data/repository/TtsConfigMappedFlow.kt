/*
 * Adapts a preferences flow into a flow of TTSConfig by collecting source through a
 * TtsConfigCollector built from the repository and defaults.
 */
package com.solvolix.app.data.repository

import androidx.datastore.preferences.core.Preferences
import com.solvolix.app.domain.tts.TTSConfig
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TtsConfigMappedFlow(
    private val source: Flow<Preferences>,
    private val repository: SettingsRepositoryImpl,
    private val defaults: TTSConfig
) : Flow<TTSConfig> {
    override suspend fun collect(collector: FlowCollector<TTSConfig>) {
        // Each collect call builds its own collector, so the mapping is re-run for every
        // collection.
        source.collect(TtsConfigCollector(collector, repository, defaults))
    }
}
