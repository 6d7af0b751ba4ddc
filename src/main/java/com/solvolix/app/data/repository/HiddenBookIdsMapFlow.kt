/*
 * Each collection re-collects the source and maps every Preferences snapshot to its hidden book id
 * set through HiddenBookIdsMapCollector.
 */
package com.solvolix.app.data.repository

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal class HiddenBookIdsMapFlow(
    private val source: Flow<Preferences>
) : Flow<Set<String>> by flow(
    {
    source.collect(HiddenBookIdsMapCollector(this))
}
)
