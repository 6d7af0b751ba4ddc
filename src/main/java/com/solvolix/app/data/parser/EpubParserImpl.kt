/*
 * Reads an EPUB (a ZIP archive) and turns it into book metadata, an optional cover image and a
 * list of plain-text chapters. Each public entry point opens the archive on the IO dispatcher and
 * locates the OPF package document through container.xml or fallback paths. It parses that
 * document with a namespace-aware DOM builder and hands the DOM to the metadata, cover and chapter
 * extractors. Chapter extraction builds an id-to-item manifest map, takes titles from the EPUB 3
 * nav document or the NCX, and walks the spine in order; it can swap image tags for marker lines
 * that point at files written through FileStorage, then strips markup to text. Every archive path
 * is normalized by resolveZipPath, and a case-insensitive file-name lookup is the fallback when no
 * exact entry exists.
 */
package com.solvolix.app.data.parser

import android.util.Log
import com.solvolix.app.data.storage.FileStorage
import com.solvolix.app.domain.model.READER_IMAGE_MARKER
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URLDecoder
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import javax.inject.Inject
import javax.inject.Singleton
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.w3c.dom.Document
import org.w3c.dom.Element

/**
 * EPUB 解析器完整实现
 *
 * EPUB 文件结构：
 * - META-INF/container.xml → 指向 OPF 文件
 * - content.opf → 包含元数据、清单(manifest)、阅读顺序(spine)
 * - 各章节 HTML/XHTML 文件 → 实际内容
 */
@Singleton
class EpubParserImpl @Inject constructor(
    private val fileStorage: FileStorage
) : EpubParser {

    /**
     * Full parse that returns metadata with the cover bytes attached, plus the chapters; bookId is
     * passed through, so images are saved only when it is non-null. Any exception inside the
     * archive work, including a ZIP that cannot be opened, is logged and returned as
     * CorruptedFileException.
     */
    override suspend fun parse(filePath: String, bookId: String?): Result<ParsedBook> = withContext(Dispatchers.IO) {
        val file = File(filePath)
        // Existence and zero length are checked before the ZIP is opened, so these two cases get
        // their own exception types instead of a corrupted-file failure.
        if (!file.exists()) return@withContext Result.failure(ParserException.FileNotFoundException(filePath))
        if (file.length() == 0L) return@withContext Result.failure(ParserException.EmptyFileException(filePath))

        try {
            // use closes the ZipFile on every path, including the early return when no OPF is
            // found.
            ZipFile(file).use { zip ->
                val opfPath = findOpfPath(zip) ?: return@withContext Result.failure(
                    ParserException.InvalidFormatException(filePath, "Cannot find content.opf")
                )
                // If the OPF path names no entry, the read throws and the catch below reports
                // CorruptedFileException.
                val opfDoc = zip.getInputStream(zip.getEntry(opfPath)).use { newDocumentBuilder().parse(it) }

                val metadata = extractMetadataFromOpf(opfDoc)
                // Cover extraction catches its own errors and yields null, so a broken cover never
                // fails the parse.
                val coverBytes = extractCoverBytes(zip, opfDoc, opfPath)
                val chapters = extractChaptersFromOpf(zip, opfDoc, opfPath, bookId)

                Result.success(ParsedBook(
                    metadata = metadata.copy(coverImageBytes = coverBytes),
                    chapters = chapters
                ))
            }
        } catch (e: Exception) {
            Log.e("EpubParser", "Failed to parse EPUB: " + filePath, e)
            Result.failure(ParserException.CorruptedFileException(filePath, e))
        }
    }

    /**
     * Metadata-only variant: the OPF lookup and cover extraction match parse, but no chapter file
     * is read.
     */
    override suspend fun extractMetadata(filePath: String): Result<BookMetadata> = withContext(Dispatchers.IO) {
        val file = File(filePath)
        if (!file.exists()) return@withContext Result.failure(ParserException.FileNotFoundException(filePath))

        try {
            ZipFile(file).use { zip ->
                val opfPath = findOpfPath(zip) ?: return@withContext Result.failure(
                    ParserException.InvalidFormatException(filePath, "Cannot find content.opf")
                )
                val opfDoc = zip.getInputStream(zip.getEntry(opfPath)).use { newDocumentBuilder().parse(it) }
                val metadata = extractMetadataFromOpf(opfDoc)
                val coverBytes = extractCoverBytes(zip, opfDoc, opfPath)
                Result.success(metadata.copy(coverImageBytes = coverBytes))
            }
        } catch (e: Exception) {
            Result.failure(ParserException.CorruptedFileException(filePath, e))
        }
    }

    /**
     * Chapters-only variant; bookId is null here, so image tags are not turned into markers and
     * the cleaner strips them along with the other markup.
     */
    override suspend fun extractChapters(filePath: String): Result<List<Chapter>> = withContext(Dispatchers.IO) {
        val file = File(filePath)
        if (!file.exists()) return@withContext Result.failure(ParserException.FileNotFoundException(filePath))

        try {
            ZipFile(file).use { zip ->
                val opfPath = findOpfPath(zip) ?: return@withContext Result.failure(
                    ParserException.InvalidFormatException(filePath, "Cannot find content.opf")
                )
                val opfDoc = zip.getInputStream(zip.getEntry(opfPath)).use { newDocumentBuilder().parse(it) }
                val chapters = extractChaptersFromOpf(zip, opfDoc, opfPath, null)
                Result.success(chapters)
            }
        } catch (e: Exception) {
            Result.failure(ParserException.CorruptedFileException(filePath, e))
        }
    }

    // ---- 查找 content.opf 路径 ----
    private fun findOpfPath(zip: ZipFile): String? {
        // 优先使用 container.xml
        val containerEntry = zip.getEntry(CONTAINER_XML)
        // container.xml is tried first; if it cannot be parsed, the exception is ignored and the
        // fallbacks below run.
        if (containerEntry != null) {
            try {
                val containerDoc = zip.getInputStream(containerEntry).use { newDocumentBuilder().parse(it) }
                val rootfiles = containerDoc.getElementsByTagName("rootfile")
                // Only the first rootfile is used, and its full-path attribute is returned without
                // checking that the entry exists.
                if (rootfiles.length > 0) {
                    return (rootfiles.item(0) as Element).getAttribute("full-path")
                }
            } catch (_: Exception) { }
        }

        // 兜底：直接搜索常见路径
        val candidates = listOf("OEBPS/content.opf", "OPS/content.opf", "content.opf")
        // The fixed candidates are checked in order; after them, the first entry in archive order
        // whose name ends in .opf is used, or null if there is none.
        for (candidate in candidates) {
            if (zip.getEntry(candidate) != null) return candidate
        }
        // 遍历所有条目查找
        return zip.entries().asSequence()
            .firstOrNull { it.name.endsWith(".opf", ignoreCase = true) }
            ?.name
    }

    // ---- 提取元数据 ----
    private fun extractMetadataFromOpf(opfDoc: Document): BookMetadata {
        // When the OPF has no metadata element, metadataNode is null and every lookup yields an
        // empty string, so title and author fall back to their placeholders.
        val metadataNode = opfDoc.getElementsByTagName("metadata").item(0) as? Element
        fun getMetadataValue(namespace: String, localName: String): String {
            return getMetadataValueNS(metadataNode, namespace, localName)
        }

        // An empty title or author is replaced with a placeholder, while an empty publisher or
        // identifier becomes null; coverImageBytes is left null for the callers to fill in.
        return BookMetadata(
            title = getMetadataValue(DC_NAMESPACE, DC_TITLE).ifEmpty { "Unknown Title" },
            author = getMetadataValue(DC_NAMESPACE, DC_CREATOR).ifEmpty { "Unknown Author" },
            publisher = getMetadataValue(DC_NAMESPACE, DC_PUBLISHER).ifEmpty { null },
            isbn = getMetadataValue(DC_NAMESPACE, DC_IDENTIFIER).ifEmpty { null },
            coverImageBytes = null
        )
    }

    /**
     * getElementsByTagNameNS only matches because newDocumentBuilder turns on namespace awareness;
     * the trimmed text of the first match is returned, or an empty string when there is no match.
     */
    private fun getMetadataValueNS(metadata: Element?, namespace: String, localName: String): String {
        val nodes = metadata?.getElementsByTagNameNS(namespace, localName)
        return nodes?.item(0)?.textContent?.trim() ?: ""
    }

    // ---- 提取封面 ----
    private fun extractCoverBytes(zip: ZipFile, opfDoc: Document, opfPath: String): ByteArray? {
        return try {
            // Directory of the OPF, used as the base for hrefs: "OEBPS/content.opf" gives "OEBPS",
            // and an OPF at the archive root gives an empty string.
            val opfDir = File(opfPath).parent ?: ""
            // Every item and meta element in the OPF is collected, wherever it sits in the
            // document.
            val manifestItems = opfDoc.getElementsByTagName("item")
            val metaNodes = opfDoc.getElementsByTagName("meta")

            // EPUB 2 style cover hint, a meta element with name="cover" whose content is a
            // manifest id; the first non-blank content wins.
            val coverIdFromMeta = (0 until metaNodes.length).mapNotNull { index ->
                val element = metaNodes.item(index) as? Element ?: return@mapNotNull null
                if (element.getAttribute("name").equals("cover", ignoreCase = true)) {
                    element.getAttribute("content").ifBlank { null }
                } else {
                    null
                }
            }.firstOrNull()

            // Linear scan for the first item with the given id; a blank href counts as no match.
            fun manifestHrefById(id: String): String? =
                manifestItems.let { items ->
                    (0 until items.length)
                        .mapNotNull { index -> items.item(index) as? Element }
                        .firstOrNull { element -> element.getAttribute("id") == id }
                        ?.getAttribute("href")
                        ?.ifBlank { null }
                }

            // 按优先级依次尝试：meta 指定的封面、cover-image 属性、名称含 cover 的图片
            val candidates = sequence {
                // The sequence is lazy, so firstOrNull below stops at the first href it yields;
                // the later tiers run only when the earlier ones yield nothing.
                coverIdFromMeta?.let { id ->
                    manifestHrefById(id)?.let { yield(it) }
                }

                // EPUB 3 style: any item whose properties text contains "cover-image" as a
                // substring.
                for (index in 0 until manifestItems.length) {
                    val element = manifestItems.item(index) as? Element ?: continue
                    val properties = element.getAttribute("properties")
                    if (properties.contains("cover-image", ignoreCase = true)) {
                        element.getAttribute("href").ifBlank { null }?.let { yield(it) }
                    }
                }

                // Last-resort heuristic: an image media type plus "cover" in the id or href, e.g.
                // id "cover-img" with media-type "image/jpeg".
                for (index in 0 until manifestItems.length) {
                    val element = manifestItems.item(index) as? Element ?: continue
                    val mediaType = element.getAttribute("media-type")
                    val id = element.getAttribute("id")
                    val href = element.getAttribute("href")
                    val looksLikeCover = id.contains("cover", ignoreCase = true) ||
                        href.contains("cover", ignoreCase = true)
                    if (mediaType.startsWith("image/", ignoreCase = true) && looksLikeCover) {
                        href.ifBlank { null }?.let { yield(it) }
                    }
                }
            }

            val candidateHref = candidates.firstOrNull() ?: return null
            // An SVG candidate ends the search with null instead of moving on to the next
            // candidate.
            if (candidateHref.substringAfterLast('.', "").equals("svg", ignoreCase = true)) return null

            // Resolved against the OPF directory, e.g. "OEBPS" plus "../images/cover.jpg" gives
            // "images/cover.jpg".
            val coverPath = resolveZipPath(opfDir, candidateHref)
            val coverEntry = zip.getEntry(coverPath) ?: findEntryLenient(zip, coverPath) ?: return null
            val bytes = zip.getInputStream(coverEntry).use { it.readBytes() }
            // An empty entry counts as no cover.
            bytes.takeIf { it.isNotEmpty() }
        } catch (_: Exception) { null }
    }

    // ---- 提取章节内容 ----
    private fun extractChaptersFromOpf(zip: ZipFile, opfDoc: Document, opfPath: String, bookId: String?): List<Chapter> {
        val opfDir = File(opfPath).parent ?: ""
        val chapters = mutableListOf<Chapter>()

        // 1. 构建 manifest 映射
        val manifest = mutableMapOf<String, ManifestItem>()
        // Only item elements under the first manifest element feed the map; when two items share
        // an id, the later one replaces the earlier.
        val manifestEl = opfDoc.getElementsByTagName("manifest").item(0) as? Element
        manifestEl?.let {
            val items = it.getElementsByTagName("item")
            for (i in 0 until items.length) {
                val item = items.item(i) as Element
                val itemId = item.getAttribute("id")
                // properties are split on whitespace and lowercased into a set, e.g. "nav
                // Scripted" becomes {"nav", "scripted"}.
                manifest[itemId] = ManifestItem(
                    id = itemId,
                    href = item.getAttribute("href"),
                    mediaType = item.getAttribute("media-type"),
                    properties = item.getAttribute("properties")
                        .split(Regex("\\s+"))
                        .filter { prop -> prop.isNotBlank() }
                        .map { prop -> prop.lowercase() }
                        .toSet()
                )
            }
        }

        // Titles are keyed by canonicalTocPath so they can be looked up by each chapter's entry
        // name.
        val tocTitles = extractTocTitles(zip, opfDoc, opfDir, manifest)

        // 2. 按 spine 顺序获取章节文件
        val spine = opfDoc.getElementsByTagName("spine").item(0) as? Element
        spine?.let {
            val itemRefs = it.getElementsByTagName("itemref")
            // Spine order sets chapter order; an itemref whose idref is not in the manifest is
            // skipped.
            for (i in 0 until itemRefs.length) {
                val itemRef = itemRefs.item(i) as Element
                val idref = itemRef.getAttribute("idref")
                val manifestItem = manifest[idref] ?: continue

                // The try is per spine item, so a failing item is logged and skipped while the
                // rest still load.
                try {
                    val chapterPath = resolveZipPath(opfDir, manifestItem.href)
                    val chapterEntry = zip.getEntry(chapterPath) ?: findEntryLenient(zip, chapterPath)
                    if (chapterEntry != null) {
                        // Content is decoded as UTF-8 no matter what encoding the file declares.
                        val rawHtml = zip.getInputStream(chapterEntry).use { stream ->
                            String(stream.readBytes(), Charsets.UTF_8)
                        }
                        val htmlWithImageMarkers = if (bookId != null) {
                            processImagesInHtml(rawHtml, chapterEntry.name, zip, bookId)
                        } else {
                            rawHtml
                        }
                        // Markers go in before cleaning, so the cleaner collapses the blank lines
                        // around them along with all other whitespace.
                        val processedHtml = cleanHtmlContent(htmlWithImageMarkers)
                        // A chapter that is blank after cleaning is dropped, and since index is
                        // chapters.size at the moment of adding, indices stay 0, 1, 2… with no
                        // gaps.
                        if (processedHtml.isNotBlank()) {
                            // The title comes from the first TOC title for this entry's canonical
                            // name, then from the first heading or title in the raw HTML, then
                            // from a numbered fallback; for the third kept chapter the fallback is
                            // "第 3 章".
                            val chapterTitle = tocTitles[canonicalTocPath(chapterEntry.name)]?.firstOrNull()
                                ?: extractTitleFromHtml(rawHtml)
                                ?: ("第 " + (chapters.size + 1) + " 章")
                            chapters.add(
                                Chapter(
                                    index = chapters.size,
                                    title = chapterTitle,
                                    content = processedHtml
                                )
                            )
                        }
                    }
                } catch (e: Exception) {
                    Log.e("EpubParser", "Failed to parse spine item " + i + ": " + e.message)
                }
            }
        }

        return chapters
    }

    private fun extractTocTitles(
        zip: ZipFile,
        opfDoc: Document,
        opfDir: String,
        manifest: Map<String, ManifestItem>
    ): Map<String, List<String>> {
        // An EPUB 3 nav document (a manifest item with the "nav" property) is preferred.
        val navEntries = manifest.values
            .firstOrNull { "nav" in it.properties }
            ?.let { item -> extractNavEntries(zip, opfDir, item.href) }
            .orEmpty()

        // The NCX is read only when the nav yields no entries; it is found through the spine's toc
        // id, or else by its media type or an .ncx extension.
        val tocEntries = navEntries.ifEmpty {
            val spine = opfDoc.getElementsByTagName("spine").item(0) as? Element
            val tocId = spine?.getAttribute("toc").orEmpty()
            val ncxItem = manifest[tocId]
                ?: manifest.values.firstOrNull {
                    it.mediaType.equals("application/x-dtbncx+xml", ignoreCase = true) ||
                        it.href.substringBefore('#').endsWith(".ncx", ignoreCase = true)
                }
            ncxItem?.let { item -> extractNcxEntries(zip, opfDir, item.href) }.orEmpty()
        }

        // Several TOC entries can point at one file; their titles are kept in TOC order and
        // chapters use the first.
        val titles = mutableMapOf<String, MutableList<String>>()
        for (entry in tocEntries) {
            normalizeChapterTitle(entry.title)?.let { title ->
                titles.getOrPut(canonicalTocPath(entry.zipPath)) { mutableListOf() }.add(title)
            }
        }
        return titles
    }

    private fun extractNavEntries(zip: ZipFile, opfDir: String, href: String): List<TocEntry> {
        val navPath = resolveZipPath(opfDir, href)
        val navEntry = zip.getEntry(navPath) ?: findEntryLenient(zip, navPath) ?: return emptyList()
        val navBytes = zip.getInputStream(navEntry).use { it.readBytes() }
        // Nav hrefs are relative to the nav file itself, so its own directory is used instead of
        // the OPF directory.
        val navDir = File(navEntry.name).parent ?: ""
        // Strict XML parsing comes first; nav content that is not well-formed XML falls back to
        // the regex scan.
        val navDoc = runCatching { newDocumentBuilder().parse(ByteArrayInputStream(navBytes)) }.getOrNull()
        if (navDoc == null) return extractNavEntriesLenient(String(navBytes, Charsets.UTF_8), navDir)

        val navNodes = navDoc.getElementsByTagName("nav")
        // 按类型选取目标 nav；只有一个 nav 时直接使用
        val selectedNav = (0 until navNodes.length).firstNotNullOfOrNull { index ->
            val element = navNodes.item(index) as? Element ?: return@firstNotNullOfOrNull null
            val epubType = sequenceOf(
                element.getAttribute("epub:type"),
                element.getAttributeNS(EPUB_OPS_NAMESPACE, "type"),
                element.getAttribute("type")
            )
                .firstOrNull { it.isNotBlank() }
                .orEmpty()
            if (epubType.split(Regex("\\s+")).any { it.equals("toc", ignoreCase = true) }) {
                element
            } else {
                null
            }
        } ?: navNodes.takeIf { it.length == 1 }?.item(0) as? Element
        // If no nav is marked toc, a lone nav is used; with several unmarked navs, no entries are
        // returned.
        val navItems = selectedNav?.getElementsByTagName("a") ?: return emptyList()

        // getElementsByTagName returns every descendant anchor in document order, so nested
        // sub-entries are included; anchors with a blank href or blank text are skipped.
        return (0 until navItems.length).mapNotNull { index ->
            val navItem = navItems.item(index) as? Element ?: return@mapNotNull null
            val itemHref = navItem.getAttribute("href")
            if (itemHref.isBlank()) return@mapNotNull null
            val title = normalizeChapterTitle(navItem.textContent) ?: return@mapNotNull null
            TocEntry(resolveZipPath(navDir, itemHref), title)
        }
    }

    private fun extractNcxEntries(zip: ZipFile, opfDir: String, href: String): List<TocEntry> {
        val ncxPath = resolveZipPath(opfDir, href)
        val ncxEntry = zip.getEntry(ncxPath) ?: findEntryLenient(zip, ncxPath) ?: return emptyList()
        val ncxBytes = zip.getInputStream(ncxEntry).use { it.readBytes() }
        val ncxDir = File(ncxEntry.name).parent ?: ""
        // As with the nav, an NCX that fails strict parsing goes to the regex fallback.
        val ncxDoc = runCatching { newDocumentBuilder().parse(ByteArrayInputStream(ncxBytes)) }.getOrNull()
        if (ncxDoc == null) return extractNcxEntriesLenient(String(ncxBytes, Charsets.UTF_8), ncxDir)

        // Every navPoint is returned, nested ones included, and its first descendant navLabel and
        // content are used; since a parent's own label comes before its children in document
        // order, each point keeps its own title.
        val navPoints = ncxDoc.getElementsByTagName("navPoint")
        return (0 until navPoints.length).mapNotNull { index ->
            val navPoint = navPoints.item(index) as? Element ?: return@mapNotNull null
            val label = navPoint.getElementsByTagName("navLabel").item(0) as? Element ?: return@mapNotNull null
            val title = normalizeChapterTitle(label.textContent) ?: return@mapNotNull null
            val content = navPoint.getElementsByTagName("content").item(0) as? Element ?: return@mapNotNull null
            val src = content.getAttribute("src").ifBlank { null } ?: return@mapNotNull null
            TocEntry(resolveZipPath(ncxDir, src), title)
        }
    }

    /**
     * Regex fallback: group 1 is the href and group 2 is the anchor's inner HTML, which
     * normalizeChapterTitle strips of tags; lazy matching ends each entry at the first closing
     * anchor.
     */
    private fun extractNavEntriesLenient(html: String, navDir: String): List<TocEntry> {
        val entryRegex = Regex(
            """<a\b[^>]*href\s*=\s*["']([^"']+)["'][^>]*>(.*?)</a>""",
            setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
        )
        return entryRegex.findAll(html).mapNotNull { match ->
            val title = normalizeChapterTitle(match.groupValues[2]) ?: return@mapNotNull null
            TocEntry(resolveZipPath(navDir, match.groupValues[1]), title)
        }.toList()
    }

    /**
     * Regex fallback for the NCX: lazy matching pairs each navPoint start with the next label text
     * and the next content src after it.
     */
    private fun extractNcxEntriesLenient(xml: String, ncxDir: String): List<TocEntry> {
        val navPointRegex = Regex(
            """<navPoint\b[^>]*>.*?<navLabel\b[^>]*>.*?<text\b[^>]*>(.*?)</text>.*?</navLabel>.*?<content\b[^>]*src\s*=\s*["']([^"']+)["'][^>]*/?>""",
            setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
        )
        return navPointRegex.findAll(xml).mapNotNull { match ->
            val title = normalizeChapterTitle(match.groupValues[1]) ?: return@mapNotNull null
            TocEntry(resolveZipPath(ncxDir, match.groupValues[2]), title)
        }.toList()
    }

    /**
     * Lookup key for matching TOC targets to chapter entries: the fragment, query and any leading
     * slash are dropped and the result is lowercased, so "Text/Ch1.xhtml#s2" and "text/ch1.xhtml"
     * both become "text/ch1.xhtml".
     */
    private fun canonicalTocPath(path: String): String =
        resolveZipPath("", path).lowercase()

    // ---- 处理 HTML 中的图片 ----
    private fun processImagesInHtml(html: String, chapterEntryName: String, zip: ZipFile, bookId: String): String {
        // Image sources are resolved against the chapter file's own directory.
        val chapterDir = File(chapterEntryName).parent ?: ""

        // 将图片标签替换为本地图片标记，无法保存的图片直接移除
        val imgRegex = Regex("<(?:img|image)\\b[^>]*>", RegexOption.IGNORE_CASE)
        // The first src, xlink:href (SVG image elements) or href attribute found in the tag
        // supplies the image path.
        val srcRegex = Regex("""(?:src|xlink:href|href)\s*=\s*["']([^"']+)["']""", RegexOption.IGNORE_CASE)

        // Each image tag becomes its marker set off by blank lines, so it stands as its own
        // paragraph; a tag with no source, or an image that cannot be saved, is removed.
        return imgRegex.replace(html) { matchResult ->
            val imgTag = matchResult.value
            val srcMatch = srcRegex.find(imgTag)
            val src = srcMatch?.groupValues?.getOrNull(1)

            if (src != null) {
                val marker = saveImageReturnMarker(
                    src = src,
                    chapterDir = chapterDir,
                    zip = zip,
                    bookId = bookId
                )
                if (marker != null) "\n\n$marker\n\n" else ""
            } else {
                ""
            }
        }
    }

    private fun saveImageReturnMarker(
        src: String,
        chapterDir: String,
        zip: ZipFile,
        bookId: String
    ): String? {
        return try {
            val imagePath = resolveZipPath(chapterDir, src)
            // A source that resolves to nothing, such as a bare fragment, yields no marker.
            if (imagePath.isEmpty()) return null
            val ext = imagePath.substringAfterLast('.', "").lowercase()
            if (ext == "svg") return null

            val imageEntry = zip.getEntry(imagePath) ?: findEntryLenient(zip, imagePath) ?: return null
            val imageBytes = zip.getInputStream(imageEntry).use { it.readBytes() }
            if (imageBytes.isEmpty()) return null

            val outputExt = ext.ifBlank { "img" }
            // The file name is the hex hash of the resolved archive path plus the extension, so
            // one image used by several chapters maps to a single file.
            val outFile = File(fileStorage.bookImagesDir(bookId), "${Integer.toHexString(imagePath.hashCode())}.$outputExt")
            // The file is written only when it is missing or empty, so an existing file from an
            // earlier parse is reused.
            if (!outFile.exists() || outFile.length() == 0L) {
                FileOutputStream(outFile).use { it.write(imageBytes) }
            }
            // The marker constant followed by the absolute path of the saved file.
            READER_IMAGE_MARKER + outFile.absolutePath
        } catch (_: Exception) { null }
    }

    /** 将 manifest 的 href 与章节相对路径解析为 ZIP 内路径（支持 ../） */
    private fun resolveZipPath(baseDir: String, href: String): String {
        // Fragment and query are cut off, then the rest is percent-decoded, e.g.
        // "My%20Ch.xhtml#p3" becomes "My Ch.xhtml"; URLDecoder also turns '+' into a space, and a
        // failed decode keeps the raw text.
        var path = href.substringBefore('#').substringBefore('?').trim()
        path = try {
            URLDecoder.decode(path, "UTF-8")
        } catch (_: Exception) {
            path
        }
        if (path.isEmpty()) return ""
        val joined = when {
            // A leading slash makes the href absolute within the archive, so baseDir is ignored.
            baseDir.isEmpty() || path.startsWith("/") -> path.trimStart('/')
            else -> "$baseDir/$path"
        }
        // Segments are normalized on a stack: empty and "." are dropped and ".." pops, while a
        // ".." above the root is dropped silently; "OEBPS/text" plus "../img/a.png" gives
        // "OEBPS/img/a.png".
        val stack = ArrayDeque<String>()
        for (part in joined.split('/')) {
            when (part) {
                "", "." -> Unit
                ".." -> if (stack.isNotEmpty()) stack.removeLast()
                else -> stack.addLast(part)
            }
        }
        return stack.joinToString("/")
    }

    /** 按文件名忽略大小写宽松匹配 ZIP 条目 */
    private fun findEntryLenient(zip: ZipFile, zipPath: String): ZipEntry? {
        // Only the last path segment is compared, ignoring case, and the first entry in archive
        // order that matches is returned.
        val needle = zipPath.substringAfterLast('/').lowercase()
        if (needle.isBlank()) return null
        return zip.entries().asSequence().firstOrNull { entry ->
            entry.name.substringAfterLast('/').lowercase() == needle
        }
    }

    // ---- 从 HTML 中提取章节标题 ----
    private fun extractTitleFromHtml(html: String): String? {
        return try {
            // First h1–h6 anywhere in the HTML, which need not be closed at the same level; if it
            // gives no usable text, the title element is tried.
            val firstMatch = Regex("""<h[1-6]\b[^>]*>(.*?)</h[1-6]>""", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
                .find(html)?.groupValues?.getOrNull(1)
            normalizeChapterTitle(firstMatch.orEmpty())?.let { return it }

            val titleMatch = Regex("""<title\b[^>]*>(.*?)</title>""", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
                .find(html)?.groupValues?.getOrNull(1)
            normalizeChapterTitle(titleMatch.orEmpty())
        } catch (_: Exception) { null }
    }

    private fun normalizeChapterTitle(raw: String): String? {
        // Tags become spaces so words on either side do not run together; then a fixed set of
        // named entities is decoded.
        var title = raw
            .replace(Regex("<[^>]+>"), " ")
            .replace("&nbsp;", " ", ignoreCase = true)
            .replace("&amp;", "&", ignoreCase = true)
            .replace("&lt;", "<", ignoreCase = true)
            .replace("&gt;", ">", ignoreCase = true)
            .replace("&quot;", "\"", ignoreCase = true)
            .replace("&#39;", "'", ignoreCase = true)

        // Hex entities are decoded before decimal ones; an entity whose number cannot be parsed is
        // left as it is.
        title = title.replace(Regex("&#[xX]([0-9a-fA-F]+);")) { match ->
            match.groupValues[1].toIntOrNull(16)?.let { codePointToString(it) } ?: match.value
        }
        title = title.replace(Regex("&#(\\d+);")) { match ->
            match.groupValues[1].toIntOrNull()?.let { codePointToString(it) } ?: match.value
        }
        title = title.replace(Regex("\\s+"), " ").trim()
        // Whitespace runs become single spaces; a blank result is null, and anything else is cut
        // to MAX_CHAPTER_TITLE_LENGTH UTF-16 chars.
        return title.takeIf { it.isNotBlank() }?.take(MAX_CHAPTER_TITLE_LENGTH)
    }

    /**
     * An invalid code point makes Character.toChars throw, so that entity decodes to an empty
     * string.
     */
    private fun codePointToString(codePoint: Int): String =
        runCatching { String(Character.toChars(codePoint)) }.getOrDefault("")

    // ---- 清理 HTML 内容（转换为阅读器可用格式）----
    private fun cleanHtmlContent(html: String): String {
        // head, script and style blocks are removed along with their contents first; br and
        // block-closing tags become newlines before every remaining tag is stripped, so paragraph
        // breaks survive as text. After entity decoding, space and tab runs become one space,
        // spaces next to newlines are trimmed, and three or more newlines collapse to one blank
        // line.
        return html
            // 移除 head 内容
            .replace(Regex("""<head[^>]*>.*?</head>""", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)), "")
            // 移除 script 标签
            .replace(Regex("""<script[^>]*>.*?</script>""", RegexOption.DOT_MATCHES_ALL), "")
            // 移除 style 标签
            .replace(Regex("""<style[^>]*>.*?</style>""", RegexOption.DOT_MATCHES_ALL), "")
            .replace(Regex("""<br\s*/?>""", RegexOption.IGNORE_CASE), "\n")
            .replace(Regex("""</(p|div|h[1-6]|li|tr|blockquote)>""", RegexOption.IGNORE_CASE), "\n")
            .replace(Regex("<[^>]+>"), "")
            .replace(Regex("&nbsp;"), " ")
            .replace(Regex("&lt;"), "<")
            .replace(Regex("&gt;"), ">")
            .replace(Regex("&amp;"), "&")
            .replace(Regex("&quot;"), "\"")
            .replace(Regex("&#39;"), "'")
            .replace(Regex("&#34;"), "\"")
            .replace(Regex("&apos;"), "'")
            // 其余数字实体（如 &#8212; / &#x2014;）按码点解码
            .replace(Regex("&#[xX]([0-9a-fA-F]+);")) { m -> m.groupValues[1].toIntOrNull(16)?.let { codePointToString(it) } ?: m.value }
            .replace(Regex("&#(\\d+);")) { m -> m.groupValues[1].toIntOrNull()?.let { codePointToString(it) } ?: m.value }
            .replace(Regex("""[ \t]+"""), " ")
            .replace(Regex("""\n[ \t]+"""), "\n")
            .replace(Regex("""[ \t]+\n"""), "\n")
            .replace(Regex("""\n{3,}"""), "\n\n")
            .trim()
    }

    /**
     * One manifest entry with its properties already split and lowercased.
     */
    private data class ManifestItem(
        val id: String,
        val href: String,
        val mediaType: String,
        val properties: Set<String>
    )

    /**
     * One TOC target: its resolved archive path without a fragment, and its normalized title.
     */
    private data class TocEntry(
        val zipPath: String,
        val title: String
    )

    /**
     * Each call builds a fresh factory; namespace awareness is needed for the Dublin Core and
     * epub:type lookups. Each hardening setting runs inside runCatching, so a parser that lacks a
     * feature skips it instead of failing, and external entities and external DTDs are not loaded.
     */
    private fun newDocumentBuilder(): DocumentBuilder =
        DocumentBuilderFactory.newInstance()
            .apply {
                isNamespaceAware = true
                runCatching { isXIncludeAware = false }
                runCatching { isExpandEntityReferences = false }
                runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
                runCatching { setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
                runCatching { setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) }
            }
            .newDocumentBuilder()

    companion object {
        private const val CONTAINER_XML = "META-INF/container.xml"
        private const val DC_NAMESPACE = "http://purl.org/dc/elements/1.1/"
        private const val EPUB_OPS_NAMESPACE = "http://www.idpf.org/2007/ops"
        private const val DC_TITLE = "title"
        private const val DC_CREATOR = "creator"
        private const val DC_PUBLISHER = "publisher"
        private const val DC_IDENTIFIER = "identifier"
        // Upper bound applied by normalizeChapterTitle to every chapter title.
        private const val MAX_CHAPTER_TITLE_LENGTH = 200
    }
}
