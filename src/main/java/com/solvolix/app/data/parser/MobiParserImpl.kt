/*
 * Reads a MOBI/PRC file as a PalmDB container and turns it into a ParsedBook with metadata, an
 * optional cover and chapters. parse loads the whole file, builds a table of record offsets, and
 * uses the local recBytes to slice records. Record 0's header sets the compression, text size,
 * charset, trailing-data flags and the EXTH block. Text records are trimmed, PalmDOC-decompressed
 * where needed, joined and decoded. The EXTH helpers supply title, author and cover index,
 * processMobiImages writes referenced images through fileStorage, and splitHtmlIntoChapters cleans
 * the HTML into chapters. Every outcome, including thrown errors, comes back as a Result carrying
 * a ParserException on failure.
 */
package com.solvolix.app.data.parser

import com.solvolix.app.data.storage.FileStorage
import com.solvolix.app.domain.model.READER_IMAGE_MARKER
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.charset.Charset
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 手写 MOBI/PRC 解析器。
 *
 * 支持：无 DRM + 无压缩(=1) 与 PalmDOC 压缩(=2) 的旧式 MOBI（Mobipocket 6）。
 * 不支持：DRM 加密、HUFF/CDIC 压缩、KF8/AZW3（mobi version>=8）。
 *
 * 输出：将文本按 `<mbp:pagebreak/>` 或标题标签做章节切分。
 */
@Singleton
class MobiParserImpl @Inject constructor(
    private val fileStorage: FileStorage
) : MobiParser {

    /**
     * Runs on the IO dispatcher. A ParserException thrown inside passes through unchanged,
     * OutOfMemoryError becomes InvalidFormatException, and any other Exception is wrapped as
     * CorruptedFileException.
     */
    override suspend fun parse(filePath: String, bookId: String?): Result<ParsedBook> = withContext(Dispatchers.IO) {
        try {
            val file = File(filePath)
            if (!file.exists()) return@withContext Result.failure(ParserException.FileNotFoundException(filePath))
            if (file.length() == 0L) return@withContext Result.failure(ParserException.EmptyFileException(filePath))

            val data = file.readBytes()
            // The record count is a u16 at offset 76, so 78 bytes is the least that can hold it;
            // the record table starts right after.
            if (data.size < 78) return@withContext Result.failure(ParserException.InvalidFormatException(filePath, "文件过小"))

            // PalmDB 表
            val numRecords = u16(data, 76)
            if (numRecords < 1) return@withContext Result.failure(ParserException.InvalidFormatException(filePath, "无记录"))
            // Each table entry is 8 bytes and only its first 4, the offset, are read; entries past
            // the end of data read as 0 through u32 instead of throwing.
            val recOffsets = IntArray(numRecords) { idx -> u32(data, 78 + idx * 8) }

            // Record i runs from its offset to the next record's offset, or to end of file for the
            // last one. A start outside data gives an empty array, and end is clamped to [start,
            // size], so offsets 100 then 90 yield an empty record rather than an exception.
            fun recBytes(i: Int): ByteArray {
                val start = recOffsets[i]
                val end = if (i + 1 < numRecords) recOffsets[i + 1] else data.size
                if (start < 0 || start > data.size) return ByteArray(0)
                return data.copyOfRange(start, end.coerceIn(start, data.size))
            }

            // record 0
            val rec0 = recBytes(0)
            if (rec0.size < 16) return@withContext Result.failure(ParserException.InvalidFormatException(filePath, "record0 损坏"))

            // All header fields are big-endian: compression at 0, uncompressed text length at 4,
            // text record count at 8, encryption at 12.
            val compression = u16(rec0, 0)          // 1 / 2 / 17480(HUFF)
            val textLength = u32(rec0, 4)
            val textRecordCount = u16(rec0, 8)
            val encryption = u16(rec0, 12)

            // Any nonzero encryption value is rejected before any text is decoded.
            if (encryption != 0) {
                return@withContext Result.failure(
                    ParserException.UnsupportedException("此文件有 Kindle DRM 保护，任何阅读器都无法直接打开。请先用 Calibre 去除 DRM 或转成 EPUB。")
                )
            }
            // 17480 = 0x4448 = "DH"（HUFF/CDIC 压缩）
            if (compression == 17480) {
                return@withContext Result.failure(
                    ParserException.UnsupportedException("此 MOBI 使用 HUFF/CDIC 压缩，暂不支持。请用 Calibre 转成 EPUB。")
                )
            }
            // Only 1 (stored) and 2 (PalmDOC) get past this point.
            if (compression != 1 && compression != 2) {
                return@withContext Result.failure(ParserException.InvalidFormatException(filePath, "未知压缩方式 $compression"))
            }

            // These defaults hold when record 0 has no MOBI header: UTF-8, no trailing-data
            // trimming, no images and no EXTH.
            var encoding = Charsets.UTF_8
            var mobiVersion = 6
            var fullName: String? = null
            var extraFlags = 0
            var firstImageIndex = -1
            var exthFlags = 0
            // The MOBI header starts at offset 16 of record 0, and its length is at offset 20.
            val isMobi = rec0.size >= 24 && String(rec0, 16, 4, Charsets.US_ASCII) == "MOBI"
            var exthStart = 0
            if (isMobi) {
                val headerLen = u32(rec0, 20)
                if (rec0.size >= 40) mobiVersion = u32(rec0, 36)
                if (rec0.size >= 32) {
                    // Only code 1252 selects windows-1252; every other value, 65001 included,
                    // decodes as UTF-8.
                    encoding = when (u32(rec0, 28)) {
                        1252 -> charsetOrUtf8("windows-1252")
                        65001 -> Charsets.UTF_8
                        else -> Charsets.UTF_8
                    }
                }
                if (rec0.size >= 112) firstImageIndex = u32(rec0, 108)
                if (rec0.size >= 132) exthFlags = u32(rec0, 128)
                // Extra flags are read only when the header is long enough to define them;
                // otherwise they stay 0, which turns off trimTrailingData.
                if (headerLen >= 228 && rec0.size >= 244) extraFlags = u16(rec0, 242)

                if (mobiVersion >= 8) {
                    return@withContext Result.failure(
                        ParserException.UnsupportedException("这是 AZW3(KF8) 格式，暂不支持。请用 Calibre 转成 EPUB 或 MOBI。")
                    )
                }

                // EXTH follows the MOBI header, so a header length of 232 puts it at 16 + 232 =
                // 248.
                exthStart = 16 + headerLen
                // Bit 0x40 marks an EXTH block. Record 503 is tried first, then the full-name
                // offset and length at 84/88, accepted only for 1..1024 bytes lying wholly inside
                // record 0.
                if (exthFlags and 0x40 != 0) fullName = parseExthTitle(rec0, exthStart, encoding)
                if (fullName.isNullOrBlank() && rec0.size >= 92) {
                    val fnOff = u32(rec0, 84)
                    val fnLen = u32(rec0, 88)
                    if (fnOff in 0 until rec0.size && fnLen in 1..1024 && fnOff + fnLen <= rec0.size) {
                        fullName = String(rec0, fnOff, fnLen, encoding).trim()
                    }
                }
            }

            // ── 拼接文本记录 ─────────────────────────────────
            if (textRecordCount <= 0 || textRecordCount >= numRecords) {
                // Text lives in records 1..textRecordCount and record 0 is the header, so the
                // count must be positive and below numRecords.
                return@withContext Result.failure(ParserException.InvalidFormatException(filePath, "文本记录数异常"))
            }
            // textLength is only a capacity hint here, clamped to between 1 KB and 64 MB.
            val out = ByteArrayOutputStream(textLength.coerceIn(1024, 64 * 1024 * 1024))
            // Trailing entries are not part of the compressed stream, so they are cut off before
            // decompression; empty records are skipped.
            for (i in 1..textRecordCount) {
                val raw = recBytes(i)
                if (raw.isEmpty()) continue
                val body = trimTrailingData(raw, extraFlags)
                val decoded = if (compression == 2) palmDocDecompress(body) else body
                out.write(decoded)
            }
            var textBytes = out.toByteArray()
            // Output is cut to the declared length only when that length is positive and not
            // larger than what was produced; otherwise everything is kept.
            if (textLength in 1..textBytes.size) textBytes = textBytes.copyOf(textLength)
            val fullText = String(textBytes, encoding)
            if (fullText.isBlank()) return@withContext Result.failure(ParserException.EmptyFileException(filePath))

            // ── EXTH 元数据 ─────────────────────────────────
            val author = if (isMobi && exthFlags and 0x40 != 0) parseExthString(rec0, exthStart, 100, encoding) else null
            // A missing or blank title falls back to the file name without its extension.
            val title = fullName?.takeIf { it.isNotBlank() } ?: file.nameWithoutExtension

            // ── 处理 MOBI 图片：<img recindex="N"> → 提取到图片目录并替换标记 ──
            var finalText = fullText
            // Images are handled only when a bookId names a target directory and firstImageIndex
            // points inside the record table; recBytes is passed as a reference so the same offset
            // table is used.
            if (bookId != null && firstImageIndex in 1 until numRecords) {
                finalText = processMobiImages(finalText, bookId, firstImageIndex, numRecords, ::recBytes)
            }

            // ── 章节切分 ────────────────────────────────────
            val chapters = splitHtmlIntoChapters(finalText, title)
            if (chapters.isEmpty()) return@withContext Result.failure(ParserException.EmptyFileException(filePath))

            // ── 封面 ────────────────────────────────────────
            var cover: ByteArray? = null
            if (isMobi && exthFlags and 0x40 != 0 && firstImageIndex in 1 until numRecords) {
                // EXTH 201 is tried, then 202, as an offset from the first image record; for
                // example, first image 50 and offset 3 give record 53. That record becomes the
                // cover only if its magic bytes match JPEG, PNG or GIF.
                val coverOffset = parseExthInt(rec0, exthStart, 201) ?: parseExthInt(rec0, exthStart, 202)
                if (coverOffset != null) {
                    val idx = firstImageIndex + coverOffset
                    if (idx in 0 until numRecords) {
                        val bytes = recBytes(idx)
                        if (looksLikeImage(bytes)) cover = bytes
                    }
                }
            }

            Result.success(
                ParsedBook(
                    metadata = BookMetadata(title.ifBlank { file.nameWithoutExtension }, author, null, null, cover),
                    chapters = chapters
                )
            )
        } catch (e: ParserException) {
            Result.failure(e)
        } catch (e: OutOfMemoryError) {
            Result.failure(ParserException.InvalidFormatException(filePath, "文件过大，内存不足"))
        } catch (e: Exception) {
            Result.failure(ParserException.CorruptedFileException(filePath, e))
        }
    }

    /** 解析 EXTH 记录，回调每条 (type, data)。 */
    private inline fun forEachExth(rec0: ByteArray, exthStart: Int, action: (type: Int, data: ByteArray) -> Unit) {
        // An EXTH block starts with "EXTH", holds a record count at +8, and has records from +12.
        // Each record has a 4-byte type and a 4-byte length that includes those 8 header bytes, so
        // a length of 12 carries 4 data bytes.
        if (exthStart < 0 || exthStart + 12 > rec0.size) return
        if (String(rec0, exthStart, 4, Charsets.US_ASCII) != "EXTH") return
        var p = exthStart + 12
        val recordCount = u32(rec0, exthStart + 8)
        // A length below 8 or a record running past record 0 stops the walk, so a zero length can
        // never loop forever; a negative count runs no iterations.
        for (k in 0 until recordCount) {
            if (p + 8 > rec0.size) break
            val type = u32(rec0, p)
            val len = u32(rec0, p + 4)
            if (len < 8) break
            val dataStart = p + 8
            val dataEnd = p + len
            if (dataEnd > rec0.size) break
            action(type, rec0.copyOfRange(dataStart, dataEnd))
            p += len
        }
    }

    /**
     * The first record of the requested type wins, and a blank result is reported as null.
     */
    internal fun parseExthString(rec0: ByteArray, exthStart: Int, recordType: Int, encoding: Charset): String? {
        var found: String? = null
        forEachExth(rec0, exthStart) { type, data ->
            if (type == recordType && found == null) found = String(data, encoding).trim()
        }
        return found?.takeIf { it.isNotBlank() }
    }

    /**
     * The title record is decoded in the header encoding, like the author.
     */
    internal fun parseExthTitle(rec0: ByteArray, exthStart: Int, encoding: Charset): String? = parseExthString(rec0, exthStart, 503, encoding)

    /**
     * The first matching record with at least 4 data bytes wins; -1 (0xFFFFFFFF) and other
     * negative values become null.
     */
    internal fun parseExthInt(rec0: ByteArray, exthStart: Int, recordType: Int): Int? {
        var found: Int? = null
        forEachExth(rec0, exthStart) { type, data ->
            if (type == recordType && found == null && data.size >= 4) found = u32(data, 0)
        }
        return found?.takeIf { it != 0xFFFFFFFF.toInt() && it >= 0 }
    }

    // ── 尾部数据与 PalmDOC 解压 ─────────────────────────────────
    /** 去掉记录尾部的附加数据：flags 的 bit 1 起每个置位对应一个尾部条目，bit 0 对应多字节字符重叠。 */
    internal fun trimTrailingData(record: ByteArray, flags: Int): ByteArray {
        if (flags == 0) return record
        var len = record.size
        var f = flags shr 1
        while (f != 0) { if (f and 1 != 0) len = (len - sizeOfTrailingEntry(record, len)).coerceAtLeast(0); f = f shr 1 }
        if (flags and 1 != 0 && len >= 1) {
            val multibyteSize = (record[len - 1].toInt() and 0x03) + 1
            len = (len - multibyteSize).coerceAtLeast(0)
        }
        return if (len < record.size) record.copyOfRange(0, len) else record
    }

    /** 读取以 end 结尾的反向变长整数（最多 4 字节，置 0x80 的字节为起始）。 */
    private fun sizeOfTrailingEntry(data: ByteArray, end: Int): Int {
        var size = 0
        var pos = end - 4; if (pos < 0) pos = 0
        // Up to 4 bytes before end are scanned, and a byte with 0x80 set resets the value, so the
        // bytes 0x81 0x05 give 1 and then (1 shl 7) or 5 = 133.
        while (pos < end) { val b = data[pos].toInt() and 0xFF; if (b and 0x80 != 0) size = 0; size = (size shl 7) or (b and 0x7F); pos++ }
        return size.coerceIn(0, end)
    }

    /**
     * Decodes PalmDOC byte by byte: 0 and 9..0x7F are literals, 1..8 start a literal run,
     * 0x80..0xBF start a two-byte back reference, and 0xC0..0xFF stand for a space followed by a
     * character.
     */
    internal fun palmDocDecompress(data: ByteArray): ByteArray {
        // 用可增长缓冲
        var buf = ByteArray(8192)
        var len = 0
        // The buffer doubles whenever it is full, so output size is not limited by the first 8192
        // bytes.
        fun putb(b: Byte) { if (len + 1 > buf.size) buf = buf.copyOf(buf.size * 2); buf[len++] = b }

        var i = 0
        while (i < data.size) {
            val c = data[i].toInt() and 0xFF
            i++
            when {
                c == 0 -> putb(0)
                // A literal run copies c bytes and stops early if the input ends.
                c in 1..8 -> { // 直接复制 c 个字节
                    var k = 0
                    while (k < c && i < data.size) { putb(data[i]); i++; k++ }
                }
                c in 9..0x7F -> putb(c.toByte())
                // The lower 14 bits of the two bytes hold an 11-bit distance and a 3-bit length
                // minus 3. For 0x80 0x1A the pair is 26, giving length 2 + 3 = 5 and distance 3.
                // Bytes are copied one at a time, so a distance shorter than the length repeats
                // recent output, and a source out of range ends the copy.
                c in 0x80..0xBF -> { // 反向引用
                    if (i >= data.size) break
                    val next = data[i].toInt() and 0xFF; i++
                    val pair = ((c and 0x3F) shl 8) or next
                    val copyLen = (pair and 0x7) + 3
                    val dist = pair shr 3
                    var src = len - dist
                    var k = 0
                    while (k < copyLen) {
                        if (src < 0 || src >= len) break
                        putb(buf[src]); src++; k++
                    }
                }
                else -> { // 0xC0..0xFF
                    // For example, 0xE1 becomes a space followed by 0x61.
                    putb(0x20); putb((c xor 0x80).toByte())
                }
            }
        }
        return buf.copyOf(len)
    }

    // ── MOBI 图片提取与标记 ─────────────────────────────
    /**
     * 把正文里的 `<img ... recindex="N" ... >` 提取为 fileStorage.bookImagesDir(bookId) 下的文件，
     * 并替换为图片标记 `\n\n\u0001IMG\u0001<绝对路径>\n\n`；写入失败时去掉该图片。
     * 真实图片记录 = recindex(1-based) + firstImageIndex - 1。
     */
    internal fun processMobiImages(
        html: String, bookId: String, firstImageIndex: Int, numRecords: Int,
        recordBytes: (Int) -> ByteArray
    ): String {
        // Each img tag is replaced as a whole; a tag with no recindex, an out-of-range record or
        // non-image bytes is removed from the text.
        val imgRe = Regex("""<img\b[^>]*>""", RegexOption.IGNORE_CASE)
        val idxRe = Regex("""recindex\s*=\s*["']?(\d+)""", RegexOption.IGNORE_CASE)
        return imgRe.replace(html) { m ->
            val recnum = idxRe.find(m.value)?.groupValues?.getOrNull(1)?.toIntOrNull() ?: return@replace ""
            // recindex counts from 1, so firstImageIndex 50 with recindex 1 reads record 50.
            val rec = firstImageIndex + recnum - 1
            if (rec !in 0 until numRecords) return@replace ""
            val bytes = recordBytes(rec)
            val ext = imageExt(bytes) ?: return@replace ""
            try {
                // The name comes from the string hash of "mobi" plus the record number, so a given
                // record always maps to the same file for a book; an existing non-empty file is
                // reused without rewriting.
                val fname = Integer.toHexString("mobi$rec".hashCode()) + "." + ext
                val outFile = File(fileStorage.bookImagesDir(bookId), fname)
                if (!outFile.exists() || outFile.length() == 0L) {
                    FileOutputStream(outFile).use { it.write(bytes) }
                }
                "\n\n$READER_IMAGE_MARKER${outFile.absolutePath}\n\n"
            } catch (e: Exception) {
                ""
            }
        }
    }

    internal fun looksLikeImage(b: ByteArray): Boolean = imageExt(b) != null

    /**
     * Only magic bytes are checked: FF D8 for JPEG, 0x89 "PNG" for PNG and "GIF" for GIF. Input
     * shorter than 4 bytes is refused for all three.
     */
    private fun imageExt(b: ByteArray): String? {
        if (b.size < 4) return null
        return when {
            b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() -> "jpg"
            b[0] == 0x89.toByte() && b[1] == 'P'.code.toByte() && b[2] == 'N'.code.toByte() && b[3] == 'G'.code.toByte() -> "png"
            b[0] == 'G'.code.toByte() && b[1] == 'I'.code.toByte() && b[2] == 'F'.code.toByte() -> "gif"
            else -> null
        }
    }

    // ── HTML→章节 ───────────────────────────────────
    internal fun splitHtmlIntoChapters(html: String, bookTitle: String): List<Chapter> {
        // Page-break tags take priority, h1–h3 openings are used only when there are no page
        // breaks, and otherwise the whole text is one part.
        val raw: List<String> = when {
            html.contains("<mbp:pagebreak", ignoreCase = true) ->
                html.split(Regex("""<mbp:pagebreak[^>]*>""", RegexOption.IGNORE_CASE))
            Regex("""<h[1-3][^>]*>""", RegexOption.IGNORE_CASE).containsMatchIn(html) ->
                splitBeforeHeadings(html)
            else -> listOf(html)
        }
        val chapters = mutableListOf<Chapter>()
        for (part in raw) {
            val content = cleanHtml(part)
            if (content.isBlank()) continue
            // The heading is read from the raw part before cleaning. Fallback numbers count only
            // the chapters kept so far, so blank parts leave no gaps.
            val title = extractHeading(part) ?: "第 ${chapters.size + 1} 节"
            chapters.add(Chapter(index = chapters.size, title = title, content = content))
        }
        // A book that yields a single chapter gives it the book title unless that title is blank.
        if (chapters.size == 1) {
            val c = chapters[0]
            chapters[0] = c.copy(title = bookTitle.ifBlank { c.title })
        }
        return chapters
    }

    /**
     * Text before the first heading becomes its own part, and each heading starts a part that runs
     * up to the next heading or the end.
     */
    private fun splitBeforeHeadings(html: String): List<String> {
        val re = Regex("""<h[1-3][^>]*>""", RegexOption.IGNORE_CASE)
        val starts = re.findAll(html).map { it.range.first }.toList()
        if (starts.isEmpty()) return listOf(html)
        val parts = mutableListOf<String>()
        if (starts[0] > 0) parts.add(html.substring(0, starts[0]))
        for (n in starts.indices) {
            val s = starts[n]
            val e = if (n + 1 < starts.size) starts[n + 1] else html.length
            parts.add(html.substring(s, e))
        }
        return parts
    }

    /**
     * h1 is preferred over h2, then h3. Inner tags are stripped and entities decoded, and a
     * heading over 60 characters is skipped so the next level is tried.
     */
    private fun extractHeading(html: String): String? {
        for (tag in listOf("h1", "h2", "h3")) {
            val m = Regex("""<$tag[^>]*>(.*?)</$tag>""", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)).find(html)
            if (m != null) {
                val text = unescapeHtml(Regex("<[^>]*>").replace(m.groupValues[1], "")).trim()
                if (text.isNotBlank() && text.length <= 60) return text
            }
        }
        return null
    }

    /** 去标签、折行，并解码 HTML 实体。 */
    private fun cleanHtml(html: String): String {
        // Head, script and style blocks are removed with their contents before the generic tag
        // strip, so their text never reaches the chapter. Block tags turn into newlines before
        // spaces are collapsed, and three or more newlines shrink to one blank line.
        var s = html
        s = Regex("""<head[^>]*>.*?</head>""", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)).replace(s, "")
        s = Regex("""<script[^>]*>.*?</script>""", RegexOption.DOT_MATCHES_ALL).replace(s, "")
        s = Regex("""<style[^>]*>.*?</style>""", RegexOption.DOT_MATCHES_ALL).replace(s, "")
        s = Regex("""</(p|div|h[1-6]|li|br|tr)>""", RegexOption.IGNORE_CASE).replace(s, "\n")
        s = Regex("""<(p|div|h[1-6]|li|br|tr|mbp:pagebreak)[^>]*>""", RegexOption.IGNORE_CASE).replace(s, "\n")
        s = Regex("<[^>]+>").replace(s, "")
        s = unescapeHtml(s)
        s = Regex("""[ \t]+""").replace(s, " ")
        s = Regex("""\n[ \t]+""").replace(s, "\n")
        s = Regex("""[ \t]+\n""").replace(s, "\n")
        s = Regex("""\n{3,}""").replace(s, "\n\n")
        return s.trim()
    }

    /**
     * &amp; is replaced last so "&amp;lt;" turns into "&lt;" and is not decoded twice into "<".
     */
    private fun unescapeHtml(s: String): String = s
        .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
        .replace("&quot;", "\"").replace("&#39;", "'")
        .replace("&#8220;", "“").replace("&#8221;", "”").replace("&#8216;", "‘").replace("&#8217;", "’")
        .replace("&mdash;", "—").replace("&hellip;", "…").replace("&amp;", "&")

    // ── 字节读取辅助 ────────────────────────────────
    internal fun u16(b: ByteArray, off: Int): Int {
        // Big-endian; an offset outside the array returns 0, which callers treat as a missing
        // field.
        if (off < 0 || off + 2 > b.size) return 0
        return ((b[off].toInt() and 0xFF) shl 8) or (b[off + 1].toInt() and 0xFF)
    }
    /**
     * The result is a signed Int, so bytes FF FF FF FF read as -1, the value parseExthInt filters
     * out.
     */
    internal fun u32(b: ByteArray, off: Int): Int {
        if (off < 0 || off + 4 > b.size) return 0
        return ((b[off].toInt() and 0xFF) shl 24) or
            ((b[off + 1].toInt() and 0xFF) shl 16) or
            ((b[off + 2].toInt() and 0xFF) shl 8) or
            (b[off + 3].toInt() and 0xFF)
    }
    /**
     * An unsupported or unknown charset name falls back to UTF-8 instead of throwing.
     */
    internal fun charsetOrUtf8(name: String): Charset = try { Charset.forName(name) } catch (e: Exception) { Charsets.UTF_8 }
}
