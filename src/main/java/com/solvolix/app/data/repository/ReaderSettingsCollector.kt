/*
 * Builds a ReaderSettings value from each Preferences snapshot and emits it downstream. Keys that
 * are absent take fixed defaults. Stored enum names are resolved by name, with a fallback when a
 * name matches no constant. Three spacing values are clamped into ranges.
 */
package com.solvolix.app.data.repository

import androidx.datastore.preferences.core.Preferences

import com.solvolix.app.domain.model.BackgroundColor
import com.solvolix.app.domain.model.ReaderBackgroundLayout
import com.solvolix.app.domain.model.ReaderBackgroundTheme
import com.solvolix.app.domain.model.ReaderFont
import com.solvolix.app.domain.model.ReaderSettings
import com.solvolix.app.domain.model.ReaderTextAlignment
import com.solvolix.app.domain.model.ReadingMode

import kotlinx.coroutines.flow.FlowCollector

internal class ReaderSettingsCollector(
    private val downstream: FlowCollector<ReaderSettings>,
    private val impl: SettingsRepositoryImpl
) : FlowCollector<Preferences> {
    /**
     * Every field is computed from the snapshot it receives, so each upstream snapshot produces
     * one complete settings object.
     */
    override suspend fun emit(value: Preferences) {
        // Clamped fields work like this: a stored paragraph spacing of 40 becomes 28, a horizontal
        // padding of 4 becomes 8, and an indent of 7 becomes 4. fontSize and lineSpacing pass
        // through unclamped.
        downstream.emit(
            ReaderSettings(
                fontSize = value[SettingsRepositoryImpl.ReaderKeys.FONT_SIZE] ?: 16,
                fontFamily = value[SettingsRepositoryImpl.ReaderKeys.FONT_FAMILY]?.let {
                    // There are two fallbacks. An absent key skips let and reaches the elvis. A
                    // stored name with no matching constant makes valueOf throw, and getOrDefault
                    // then supplies DEFAULT. The other enum fields follow the same pattern.
                    runCatching { ReaderFont.valueOf(it) }.getOrDefault(ReaderFont.DEFAULT)
                } ?: ReaderFont.DEFAULT,
                backgroundColor = value[SettingsRepositoryImpl.ReaderKeys.BACKGROUND_COLOR]?.let {
                    BackgroundColor.fromValue(it)
                } ?: BackgroundColor.WHITE,
                backgroundTheme = value[SettingsRepositoryImpl.ReaderKeys.BACKGROUND_THEME]?.let {
                    runCatching { ReaderBackgroundTheme.valueOf(it) }.getOrDefault(ReaderBackgroundTheme.NONE)
                } ?: ReaderBackgroundTheme.NONE,
                backgroundLayout = value[SettingsRepositoryImpl.ReaderKeys.BACKGROUND_LAYOUT]?.let {
                    runCatching { ReaderBackgroundLayout.valueOf(it) }.getOrDefault(ReaderBackgroundLayout.MINIMAL)
                } ?: ReaderBackgroundLayout.MINIMAL,
                lineSpacing = value[SettingsRepositoryImpl.ReaderKeys.LINE_SPACING] ?: 1.5f,
                paragraphSpacing = (value[SettingsRepositoryImpl.ReaderKeys.PARAGRAPH_SPACING] ?: 12f).coerceIn(4f, 28f),
                horizontalPadding = (value[SettingsRepositoryImpl.ReaderKeys.HORIZONTAL_PADDING] ?: 16).coerceIn(8, 32),
                firstLineIndent = (value[SettingsRepositoryImpl.ReaderKeys.FIRST_LINE_INDENT] ?: 2).coerceIn(0, 4),
                textAlignment = value[SettingsRepositoryImpl.ReaderKeys.TEXT_ALIGNMENT]?.let {
                    runCatching { ReaderTextAlignment.valueOf(it) }.getOrDefault(ReaderTextAlignment.JUSTIFY)
                } ?: ReaderTextAlignment.JUSTIFY,
                keepScreenOn = value[SettingsRepositoryImpl.ReaderKeys.KEEP_SCREEN_ON] ?: true,
                readingMode = value[SettingsRepositoryImpl.ReaderKeys.READING_MODE]?.let {
                    // A misspelled stored reading mode yields PAGE, the same result as having no
                    // stored value.
                    runCatching { ReadingMode.valueOf(it) }.getOrDefault(ReadingMode.PAGE)
                } ?: ReadingMode.PAGE
            )
        )
    }
}
