/*
 * A cold flow of TTSConfig that is rebuilt from each Preferences snapshot; the given defaults fill
 * absent stored values, and each collection re-collects the source.
 */
package com.solvolix.app.data.repository

import androidx.datastore.preferences.core.Preferences

import com.solvolix.app.domain.tts.TTSConfig

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal class TtsConfigFlow(
    private val source: Flow<Preferences>,
    private val repository: SettingsRepositoryImpl,
    private val defaults: TTSConfig
) : Flow<TTSConfig> by flow(
    {
    source.collect(TtsConfigFlowCollector(this, repository, defaults))
}
)
