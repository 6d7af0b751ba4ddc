/*
 * Writes each field of a reader settings object into preferences that are being edited, one key
 * per field. Enum fields are stored by constant name and the background color by its colorValue,
 * so only primitives and strings reach the store.
 */
package com.solvolix.app.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.solvolix.app.domain.model.ReaderSettings

internal suspend fun applyReaderSettings(
    preferences: MutablePreferences,
    settings: ReaderSettings
) {
    // Unlike the image settings writer, this one does not normalize first, so values are stored
    // exactly as the caller passes them.
    preferences[SettingsRepositoryImpl.ReaderKeys.FONT_SIZE] = settings.fontSize
    // Stored by enum name, so renaming this constant changes the string written here.
    preferences[SettingsRepositoryImpl.ReaderKeys.FONT_FAMILY] = settings.fontFamily.name
    preferences[SettingsRepositoryImpl.ReaderKeys.BACKGROUND_COLOR] = settings.backgroundColor.colorValue
    preferences[SettingsRepositoryImpl.ReaderKeys.BACKGROUND_THEME] = settings.backgroundTheme.name
    preferences[SettingsRepositoryImpl.ReaderKeys.BACKGROUND_LAYOUT] = settings.backgroundLayout.name
    preferences[SettingsRepositoryImpl.ReaderKeys.LINE_SPACING] = settings.lineSpacing
    preferences[SettingsRepositoryImpl.ReaderKeys.PARAGRAPH_SPACING] = settings.paragraphSpacing
    preferences[SettingsRepositoryImpl.ReaderKeys.HORIZONTAL_PADDING] = settings.horizontalPadding
    preferences[SettingsRepositoryImpl.ReaderKeys.FIRST_LINE_INDENT] = settings.firstLineIndent
    preferences[SettingsRepositoryImpl.ReaderKeys.TEXT_ALIGNMENT] = settings.textAlignment.name
    preferences[SettingsRepositoryImpl.ReaderKeys.KEEP_SCREEN_ON] = settings.keepScreenOn
    preferences[SettingsRepositoryImpl.ReaderKeys.READING_MODE] = settings.readingMode.name
}
