/*
 * Hides or unhides one book id within the stored hidden-book id collection.
 */
package com.solvolix.app.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.solvolix.app.data.repository.SettingsRepositoryImpl.LibraryKeys

internal fun setBookHiddenPreferences(
    preferences: MutablePreferences,
    hidden: Boolean,
    bookId: String,
) {
    val hiddenIds = preferences[LibraryKeys.HIDDEN_BOOK_IDS].orEmpty()
    // A missing key reads as empty, so the first hide creates the entry.
    preferences[LibraryKeys.HIDDEN_BOOK_IDS] = if (hidden) hiddenIds + bookId else hiddenIds - bookId
}
