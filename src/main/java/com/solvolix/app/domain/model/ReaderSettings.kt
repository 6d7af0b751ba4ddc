/*
 * Holds the reader's display preferences as one immutable value. Its defaults give a fresh reader
 * size 16 text, 1.5 line spacing, justified alignment and page mode, with the screen kept on.
 */
package com.solvolix.app.domain.model

data class ReaderSettings(
    val fontSize: Int = 16,
    val fontFamily: ReaderFont = ReaderFont.DEFAULT,
    val backgroundColor: BackgroundColor = BackgroundColor.WHITE,
    val backgroundTheme: ReaderBackgroundTheme = ReaderBackgroundTheme.NONE,
    val backgroundLayout: ReaderBackgroundLayout = ReaderBackgroundLayout.MINIMAL,
    val lineSpacing: Float = 1.5f,
    val paragraphSpacing: Float = 12f,
    val horizontalPadding: Int = 16,
    val firstLineIndent: Int = 2,
    val textAlignment: ReaderTextAlignment = ReaderTextAlignment.JUSTIFY,
    val keepScreenOn: Boolean = true,
    val readingMode: ReadingMode = ReadingMode.PAGE
)
