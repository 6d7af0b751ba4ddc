package com.solvolix.app.data.repository

import com.solvolix.app.domain.model.ReaderSettings
import kotlinx.coroutines.flow.FlowCollector

// Emits the default reader settings when the upstream flow fails.
private suspend fun readerSettingsFallback(
    collector: FlowCollector<ReaderSettings>,
    e: Throwable
) {
    // Collectors get one default ReaderSettings in place of the thrown error.
    collector.emit(ReaderSettings())
}
