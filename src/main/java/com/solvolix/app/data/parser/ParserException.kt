package com.solvolix.app.data.parser

/**
 * Exceptions for parser operations.
 */
sealed class ParserException(message: String, cause: Throwable? = null) : Exception(message, cause) {
    /**
     * Thrown when the file is not found at the specified path.
     */
    class FileNotFoundException(filePath: String) : 
        ParserException("File not found: $filePath")

    /**
     * Thrown when the file is not found at the specified path.
     */
    class FileNotFoundParserException(filePath: String) : 
        ParserException("File not found: $filePath")

    /**
     * Thrown when the file has an invalid format.
     */
    class InvalidFormatException(filePath: String, reason: String = "") : 
        ParserException("Invalid format in $filePath: $reason")

    /**
     * Thrown when there is an encoding error.
     */
    class EncodingException(filePath: String, cause: Throwable? = null) : 
        ParserException("Encoding error in $filePath", cause)

    /**
     * Thrown when the file is empty.
     */
    class EmptyFileException(filePath: String) : 
        ParserException("Empty file: $filePath")

    /**
     * Thrown when the file is corrupted.
     */
    class CorruptedFileException(filePath: String, cause: Throwable? = null) : 
        ParserException("Corrupted file: $filePath", cause)

    /**
     * Thrown when the format is unsupported.
     */
    class UnsupportedException(reason: String) : 
        ParserException(reason)
}
