/*
 * Character offsets span paragraphs; endParagraph defaults to paragraphIndex, meaning one
 * paragraph.
 */
package com.solvolix.app.ui.reader

internal data class ReaderSentenceSelection(
    val paragraphIndex: Int,
    val startChar: Int = 0,
    val endChar: Int = 0,
    val endParagraph: Int = paragraphIndex
)
