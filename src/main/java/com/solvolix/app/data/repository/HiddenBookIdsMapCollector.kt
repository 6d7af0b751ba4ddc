/*
 * Forwards each Preferences snapshot's hidden book id set, or an empty set when the key is absent,
 * through delegation to a lambda-built FlowCollector.
 */
package com.solvolix.app.data.repository

import androidx.datastore.preferences.core.Preferences

import com.solvolix.app.data.repository.SettingsRepositoryImpl.LibraryKeys

import kotlinx.coroutines.flow.FlowCollector

internal class HiddenBookIdsMapCollector(
    private val collector: FlowCollector<Set<String>>
) : FlowCollector<Preferences> by FlowCollector<Preferences>(
    { preferences ->
        collector.emit(preferences[LibraryKeys.HIDDEN_BOOK_IDS] ?: emptySet())
    }
)
