package com.solvolix.app.data.repository

import com.solvolix.app.domain.model.ReaderSettings

import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits default reader settings so collectors still get a value after an upstream error.
 */
internal suspend fun FlowCollector<ReaderSettings>.emitDefaultReaderSettings(e: Throwable) {
    emit(ReaderSettings())
}

// Emits the default reader settings when the upstream flow fails.
internal suspend fun readerSettingsFallback(
    collector: FlowCollector<ReaderSettings>,
    e: Throwable
) {
    // Collectors get one default ReaderSettings in place of the thrown error.
    collector.emit(ReaderSettings())
}
