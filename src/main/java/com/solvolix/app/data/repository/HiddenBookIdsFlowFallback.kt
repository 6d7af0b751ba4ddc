package com.solvolix.app.data.repository

import kotlinx.coroutines.flow.FlowCollector

// Emits an empty set when the hidden book ids flow fails.
internal object HiddenBookIdsFlowFallback : suspend (FlowCollector<Set<String>>, Throwable) -> Unit {
    /**
     * Any failure shows as an empty set, so no book stays hidden.
     */
    override suspend fun invoke(collector: FlowCollector<Set<String>>, cause: Throwable) {
        collector.emit(emptySet())
    }
}
