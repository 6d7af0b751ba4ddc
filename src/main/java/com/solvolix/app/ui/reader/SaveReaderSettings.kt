/*
 * Saves the reader settings through the repository, which returns a Result, and shows a short
 * toast only when that Result holds a failure.
 */
package com.solvolix.app.ui.reader

import android.widget.Toast

/**
 * 持久化阅读器设置；失败时提示用户。
 */
internal suspend fun saveReaderSettings(
    repository: com.solvolix.app.domain.repository.SettingsRepository,
    settings: com.solvolix.app.domain.model.ReaderSettings,
    context: android.content.Context
) {
    // The exception is not rethrown or logged, so callers never learn that the save failed.
    repository.saveReaderSettings(settings).exceptionOrNull()?.let {
        Toast.makeText(context, "阅读设置保存失败", Toast.LENGTH_SHORT).show()
    }
}
