package com.solvolix.app.data.repository

import com.solvolix.app.domain.model.ReaderSettings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Cold flow: each collect maps the Preferences source through ReaderSettingsMapCollector anew.
 */
internal class ReaderSettingsFlow(
    private val flow: Flow<androidx.datastore.preferences.core.Preferences>,
    private val repository: SettingsRepositoryImpl,
) : Flow<ReaderSettings> {
    override suspend fun collect(collector: FlowCollector<ReaderSettings>) {
        flow.collect(ReaderSettingsMapCollector(collector, repository))
    }
}
