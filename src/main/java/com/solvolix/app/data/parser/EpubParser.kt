/*
 * Declares EPUB parsing, either in full or as metadata or chapters alone, each wrapped in a
 * Result.
 */
package com.solvolix.app.data.parser

interface EpubParser {
    suspend fun parse(filePath: String, bookId: String? = null): Result<ParsedBook>
    suspend fun extractMetadata(filePath: String): Result<BookMetadata>
    suspend fun extractChapters(filePath: String): Result<List<Chapter>>
}
