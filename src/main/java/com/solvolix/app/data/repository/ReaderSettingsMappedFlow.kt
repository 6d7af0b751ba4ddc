/*
 * Maps a flow of preferences snapshots to reader settings by wrapping each downstream collector in
 * a ReaderSettingsCollector. Nothing is read until collection starts.
 */
package com.solvolix.app.data.repository

import androidx.datastore.preferences.core.Preferences
import com.solvolix.app.domain.model.ReaderSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ReaderSettingsMappedFlow(
    private val source: Flow<Preferences>,
    private val repository: SettingsRepositoryImpl
) : Flow<ReaderSettings> {
    override suspend fun collect(collector: FlowCollector<ReaderSettings>) {
        // Each collect call starts a new collection of source with its own collector.
        source.collect(ReaderSettingsCollector(collector, repository))
    }
}
