/*
 * Declares MOBI parsing, which returns the whole book wrapped in a Result.
 */
package com.solvolix.app.data.parser

interface MobiParser {
    suspend fun parse(filePath: String, bookId: String? = null): Result<ParsedBook>
}
