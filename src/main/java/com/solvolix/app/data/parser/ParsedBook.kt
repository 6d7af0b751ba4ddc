/*
 * Pairs a book's metadata with its chapters, as the parsers return them.
 */
package com.solvolix.app.data.parser

data class ParsedBook(
    val metadata: BookMetadata,
    val chapters: List<Chapter>
)
