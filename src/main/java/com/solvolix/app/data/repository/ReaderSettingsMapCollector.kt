/*
 * Maps each DataStore Preferences snapshot to a ReaderSettings and forwards it to the wrapped
 * collector. Enum settings are stored as names and decoded with valueOf inside runCatching, so a
 * missing key and an unrecognised name fall back to the same default. Paragraph spacing,
 * horizontal padding and first-line indent are clamped to fixed ranges, while font size and line
 * spacing are passed through unclamped.
 */
package com.solvolix.app.data.repository

import com.solvolix.app.data.repository.SettingsRepositoryImpl.ReaderKeys
import com.solvolix.app.domain.model.BackgroundColor
import com.solvolix.app.domain.model.ReaderBackgroundLayout
import com.solvolix.app.domain.model.ReaderBackgroundTheme
import com.solvolix.app.domain.model.ReaderFont
import com.solvolix.app.domain.model.ReaderSettings
import com.solvolix.app.domain.model.ReaderTextAlignment
import com.solvolix.app.domain.model.ReadingMode

import kotlinx.coroutines.flow.FlowCollector

internal class ReaderSettingsMapCollector(
    private val collector: FlowCollector<ReaderSettings>,
    private val repository: SettingsRepositoryImpl,
) : FlowCollector<androidx.datastore.preferences.core.Preferences> {
    /**
     * Fallbacks here are hard-coded literals, unlike the image collector, which reads them from a
     * constructed defaults instance, so they must be kept in step with ReaderSettings by hand.
     */
    override suspend fun emit(value: androidx.datastore.preferences.core.Preferences) {
        // Worked clamps: a stored paragraph spacing of 40f becomes 28f, a padding of 2 becomes 8,
        // and an indent of 7 becomes 4. A renamed or removed enum constant makes valueOf throw,
        // and getOrDefault swallows that. WHITE applies when the colour key is missing or
        // fromValue yields null.
        collector.emit(
            ReaderSettings(
                fontSize = value[ReaderKeys.FONT_SIZE] ?: 16,
                fontFamily = value[ReaderKeys.FONT_FAMILY]?.let { name ->
                    runCatching { ReaderFont.valueOf(name) }.getOrDefault(ReaderFont.DEFAULT)
                } ?: ReaderFont.DEFAULT,
                backgroundColor = value[ReaderKeys.BACKGROUND_COLOR]?.let { BackgroundColor.fromValue(it) }
                    ?: BackgroundColor.WHITE,
                backgroundTheme = value[ReaderKeys.BACKGROUND_THEME]?.let { name ->
                    runCatching { ReaderBackgroundTheme.valueOf(name) }.getOrDefault(ReaderBackgroundTheme.NONE)
                } ?: ReaderBackgroundTheme.NONE,
                backgroundLayout = value[ReaderKeys.BACKGROUND_LAYOUT]?.let { name ->
                    runCatching { ReaderBackgroundLayout.valueOf(name) }.getOrDefault(ReaderBackgroundLayout.MINIMAL)
                } ?: ReaderBackgroundLayout.MINIMAL,
                lineSpacing = value[ReaderKeys.LINE_SPACING] ?: 1.5f,
                paragraphSpacing = (value[ReaderKeys.PARAGRAPH_SPACING] ?: 12f).coerceIn(4f, 28f),
                horizontalPadding = (value[ReaderKeys.HORIZONTAL_PADDING] ?: 16).coerceIn(8, 32),
                firstLineIndent = (value[ReaderKeys.FIRST_LINE_INDENT] ?: 2).coerceIn(0, 4),
                textAlignment = value[ReaderKeys.TEXT_ALIGNMENT]?.let { name ->
                    runCatching { ReaderTextAlignment.valueOf(name) }.getOrDefault(ReaderTextAlignment.JUSTIFY)
                } ?: ReaderTextAlignment.JUSTIFY,
                keepScreenOn = value[ReaderKeys.KEEP_SCREEN_ON] ?: true,
                readingMode = value[ReaderKeys.READING_MODE]?.let { name ->
                    runCatching { ReadingMode.valueOf(name) }.getOrDefault(ReadingMode.PAGE)
                } ?: ReadingMode.PAGE
            )
        )
    }
}
