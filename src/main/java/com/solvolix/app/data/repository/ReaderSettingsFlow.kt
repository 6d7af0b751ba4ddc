package com.solvolix.app.data.repository

import androidx.datastore.preferences.core.Preferences

import com.solvolix.app.domain.model.ReaderSettings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each stored preferences snapshot to reader settings.
/**
 * Cold flow: each collect maps the Preferences source through ReaderSettingsCollector anew.
 */
internal class ReaderSettingsFlow(
    private val flow: Flow<Preferences>,
    private val impl: SettingsRepositoryImpl
) : Flow<ReaderSettings> {
    /**
     * Every collect subscribes to the preferences flow anew with its own collector.
     */
    override suspend fun collect(collector: FlowCollector<ReaderSettings>) {
        flow.collect(ReaderSettingsCollector(collector, impl))
    }
}
