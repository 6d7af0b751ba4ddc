package com.solvolix.app.data.repository

import com.solvolix.app.domain.model.ReaderSettings

import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits default reader settings so collectors still get a value after an upstream error.
 */
internal suspend fun FlowCollector<ReaderSettings>.emitDefaultReaderSettings(e: Throwable) {
    emit(ReaderSettings())
}
