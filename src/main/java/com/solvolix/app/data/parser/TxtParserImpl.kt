/*
 * Reads a plain-text book into a ParsedBook whose chapters are cut at lines that look like chapter
 * headings. parse first validates the path, then picks a charset with detectEncoding, then streams
 * the file line by line through splitTxtIntoChaptersFromFile, which uses isChapterTitle against
 * the chapterPatterns list. The book title comes from the file name and also heads any text before
 * the first recognised heading. Failures are returned as Result.failure carrying a ParserException
 * subtype instead of being thrown.
 */
package com.solvolix.app.data.parser

import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.MalformedInputException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * TXT 文件解析器实现
 */
@Singleton
class TxtParserImpl @Inject constructor() : TxtParser {
    
    // 章节标题的常见正则模式
    private val chapterPatterns = listOf(
        Regex("""^\s*第[0-9一二三四五六七八九十百千万零两〇]+[章回节卷部篇集][^\n\r]{0,30}\s*$""", RegexOption.IGNORE_CASE),
        Regex("""^\s*(chapter|chap\.)\s*\d+[^\n\r]{0,30}\s*$""", RegexOption.IGNORE_CASE),
        Regex("""^\s*(序章|楔子|前言|后记|尾声|番外)[^\n\r]{0,30}\s*$""", RegexOption.IGNORE_CASE),
        Regex("""^\s*(?:《[^》\n\r]{1,30}》|[^\s　\n\r]{1,30})[\s　]+第[0-9一二三四五六七八九十百千万零两〇]+[章回节卷部篇集][^\n\r]{0,30}\s*$""", RegexOption.IGNORE_CASE),
        Regex("""^\s*[^\n\r]{1,20}书\s*第[0-9一二三四五六七八九十百千万零两〇]+[章回节卷部篇集][^\n\r]{0,30}\s*$""", RegexOption.IGNORE_CASE),
        Regex("""^\s*《[^》\n\r]{1,30}》\s*第[0-9一二三四五六七八九十百千万零两〇]+[章回节卷部篇集][^\n\r]{0,30}\s*$""", RegexOption.IGNORE_CASE)
    )
    
    /**
     * The nested try blocks map each stage's failure to its own ParserException, while a
     * ParserException thrown by validateTxtFile reaches the outer catch and is returned unchanged;
     * OutOfMemoryError is an Error, not an Exception, so it needs its own catch.
     */
    override suspend fun parse(filePath: String): Result<ParsedBook> = withContext(Dispatchers.IO) {
        try {
            val file = validateTxtFile(filePath)

            val encoding = try {
                detectEncoding(filePath)
            } catch (e: Exception) {
                return@withContext Result.failure(
                    ParserException.EncodingException(filePath, e)
                )
            }

            val title = try {
                file.nameWithoutExtension.ifBlank { "未知标题" }
            } catch (e: Exception) {
                "未知标题"
            }

            val chapters = try {
                splitTxtIntoChaptersFromFile(file, encoding, title)
            } catch (e: MalformedInputException) {
                return@withContext Result.failure(
                    ParserException.EncodingException(filePath, e)
                )
            } catch (e: IOException) {
                return@withContext Result.failure(
                    ParserException.CorruptedFileException(filePath, e)
                )
            } catch (e: OutOfMemoryError) {
                return@withContext Result.failure(
                    ParserException.InvalidFormatException(
                        "TXT",
                        "文件过大，内存不足，无法加载"
                    )
                )
            }

            // This holds when every section was blank, for example a file of only whitespace or
            // only heading lines.
            if (chapters.isEmpty()) {
                return@withContext Result.failure(
                    ParserException.EmptyFileException(filePath)
                )
            }

            Result.success(
                ParsedBook(
                    metadata = BookMetadata(title = title, author = null, publisher = null, isbn = null, coverImageBytes = null),
                    chapters = chapters
                )
            )
        } catch (e: ParserException) {
            Result.failure(e)
        } catch (e: OutOfMemoryError) {
            Result.failure(
                ParserException.InvalidFormatException(
                    "TXT",
                    "文件过大，内存不足，无法加载"
                )
            )
        } catch (e: Exception) {
            Result.failure(
                ParserException.InvalidFormatException("TXT", e.message ?: "Unknown error")
            )
        }
    }
    
    /**
     * The checks run from strongest evidence to weakest: a byte-order mark, then strict UTF-8,
     * then GBK and GB2312, with UTF-8 as the answer for anything unreadable or undecided.
     */
    override suspend fun detectEncoding(filePath: String): Charset = withContext(Dispatchers.IO) {
        try {
            val file = File(filePath)
            if (!file.exists() || !file.canRead()) {
                return@withContext Charsets.UTF_8
            }
            if (file.length() == 0L) {
                return@withContext Charsets.UTF_8
            }
            
            // At most 4096 bytes are sampled, and a single read may return fewer, so the buffer is
            // trimmed to the count actually read.
            val bytes = file.inputStream().use { input ->
                val buffer = ByteArray(minOf(4096, file.length().toInt()))
                val bytesRead = input.read(buffer)
                if (bytesRead > 0) buffer.copyOf(bytesRead) else ByteArray(0)
            }
            // A GBK/GB2312 sample cut inside a two-byte character is judged without its last byte.
            fun fitsGb(name: String) = isValidEncoding(bytes, name) ||
                file.length() > bytes.size && isValidEncoding(bytes.copyOf(bytes.size - 1), name)

            when {
                bytes.isEmpty() -> return@withContext Charsets.UTF_8
                // These are the standard UTF-8, UTF-16LE and UTF-16BE byte-order marks, checked
                // before any content test.
                bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte() -> return@withContext Charsets.UTF_8
                bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte() -> return@withContext Charsets.UTF_16LE
                bytes.size >= 2 && bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte() -> return@withContext Charsets.UTF_16BE
                // For example, a 4096-byte sample of a larger file that ends with the first two
                // bytes of a three-byte character fails here, then passes below once those two
                // bytes are dropped; the upper bound keeps at least one byte.
                isValidUtf8(bytes) -> return@withContext Charsets.UTF_8
                // 采样可能在多字节 UTF-8 字符中间被截断，去掉末尾不完整的字节后再判断
                file.length() > bytes.size &&
                    (1..minOf(3, bytes.size - 1)).any { isValidUtf8(bytes.copyOf(bytes.size - it)) } -> return@withContext Charsets.UTF_8
                // GBK is tried before GB2312, so GB2312 is returned only when the GBK check
                // rejects the sample.
                fitsGb("GBK") -> return@withContext Charset.forName("GBK")
                fitsGb("GB2312") -> return@withContext Charset.forName("GB2312")
                else -> return@withContext Charsets.UTF_8
            }
        } catch (e: Exception) {
            Charsets.UTF_8
        }
    }
    
    /**
     * The path is checked in order: empty path, existence, readability, empty file, size, then
     * extension, so a missing file is reported as missing even when its name is not a .txt name.
     */
    private fun validateTxtFile(filePath: String): File {
        if (filePath.isEmpty()) {
            throw ParserException.FileNotFoundParserException("文件路径为空")
        }
        
        val file = File(filePath)
        
        if (!file.exists()) {
            throw ParserException.FileNotFoundParserException(filePath)
        }
        
        if (!file.canRead()) {
            throw ParserException.CorruptedFileException(filePath, SecurityException("文件无法读取"))
        }
        
        if (file.length() == 0L) {
            throw ParserException.EmptyFileException(filePath)
        }
        
        // That is 209,715,200 bytes; the message uses integer division, so a 250.7 MB file is
        // reported as 250MB.
        val maxSize = 200L * 1024 * 1024
        if (file.length() > maxSize) {
            throw ParserException.InvalidFormatException(
                "TXT", 
                "文件过大（${file.length() / (1024 * 1024)}MB），超过 200MB 限制"
            )
        }
        
        if (!file.name.endsWith(".txt", ignoreCase = true)) {
            throw ParserException.InvalidFormatException("文件不是 TXT 格式")
        }
        
        return file
    }
    
    /**
     * A decoder from newDecoder reports malformed input by throwing, which lands in the catch as
     * false; an empty input decodes to an empty string and is also rejected.
     */
    internal fun isValidUtf8(bytes: ByteArray): Boolean {
        return try {
            val decoder = Charsets.UTF_8.newDecoder()
            val result = decoder.decode(ByteBuffer.wrap(bytes))
            // 如果包含替换字符，说明编码不正确
            !result.toString().contains("\uFFFD") && result.toString().length > 0
        } catch (e: Exception) {
            false
        }
    }
    
    internal fun isValidEncoding(bytes: ByteArray, charsetName: String): Boolean {
        return try {
            val charset = Charset.forName(charsetName)
            // This String constructor replaces undecodable bytes with U+FFFD, so finding that
            // character means the charset rejected the sample; an unknown charset name throws and
            // yields false.
            val text = String(bytes, charset)
            !text.contains("\uFFFD") && text.length > 0
        } catch (e: Exception) {
            false
        }
    }
    
    private fun splitTxtIntoChaptersFromFile(
        file: File,
        charset: Charset,
        fallbackChapterTitle: String
    ): List<Chapter> {
        // contentBuilder holds the lines since the last heading, and currentTitle is the heading
        // they belong to.
        val chapters = mutableListOf<Chapter>()
        var currentTitle = fallbackChapterTitle
        val contentBuilder = StringBuilder()

        fun flushChapter() {
            val content = contentBuilder.toString().trim()
            if (content.isBlank()) return

            chapters.add(
                Chapter(
                    index = chapters.size,
                    title = currentTitle,
                    content = content
                )
            )
            contentBuilder.clear()
        }

        file.bufferedReader(charset).useLines { lines ->
            lines.forEach { rawLine ->
                val trimmedLine = rawLine.removePrefix("\uFEFF").trim()
                if (isChapterTitle(trimmedLine)) {
                    val currentContent = contentBuilder.toString().trim()

                    // 文件开头常见的封面标题/作者信息不应单独作为首个章节。
                    val shouldDropLeadingMetadata = chapters.isEmpty() &&
                        currentTitle == fallbackChapterTitle &&
                        currentContent.isNotBlank() &&
                        currentContent.lineSequence().count { it.isNotBlank() } <= 2 &&
                        currentContent.length <= 80

                    // For example, a file starting with a title line and an author line followed
                    // by a chapter heading has two short non-blank lines and no chapters yet, so
                    // those lines are discarded rather than kept as chapter 0.
                    if (shouldDropLeadingMetadata) {
                        contentBuilder.clear()
                    } else {
                        flushChapter()
                    }

                    // The heading line becomes the title only and is never added to the chapter
                    // content.
                    currentTitle = trimmedLine
                } else {
                    if (contentBuilder.isNotEmpty()) {
                        contentBuilder.append('\n')
                    }
                    // The untrimmed line is stored so indentation inside the chapter is kept;
                    // trimming happens only on the whole section in flushChapter.
                    contentBuilder.append(rawLine)
                }
            }
        }

        // The last section is flushed here; a file with no recognised heading yields one chapter
        // titled with the file name.
        flushChapter()
        return chapters
    }
    
    private fun isChapterTitle(line: String): Boolean {
        // The 80-character cap rejects long prose lines before any regex runs, and matches
        // requires the whole line to fit a pattern.
        if (line.isBlank() || line.length > 80) return false
        return chapterPatterns.any { it.matches(line) }
    }
}
