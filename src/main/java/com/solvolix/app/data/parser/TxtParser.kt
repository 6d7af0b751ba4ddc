package com.solvolix.app.data.parser

import java.nio.charset.Charset

/**
 * Interface for TXT parser.
 */
interface TxtParser {
    /**
     * Parse a TXT file from the given path.
     */
    suspend fun parse(filePath: String): Result<ParsedBook>
    
    /**
     * Detect file encoding.
     */
    suspend fun detectEncoding(filePath: String): Charset
}
