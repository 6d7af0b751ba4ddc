package com.solvolix.app.library

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.solvolix.app.domain.model.Book
import com.solvolix.app.domain.model.BookFormat
import com.solvolix.app.domain.repository.BookRepository
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast

/** Book files written by the tests: a tiny EPUB, a TXT with chapter headings, a minimal MOBI. */
object BookFiles {
    /** A 1×1 PNG. */
    val png: ByteArray = Base64.getDecoder().decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="
    )

    /** Two chapters (the first titled by the nav, the second by its h1), an image in the first, a cover-image item. */
    fun epub(file: File, title: String = "三体", author: String = "刘慈欣"): File {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            fun put(name: String, data: ByteArray) { zip.putNextEntry(ZipEntry(name)); zip.write(data); zip.closeEntry() }
            put("mimetype", "application/epub+zip".toByteArray())
            put("META-INF/container.xml", """<?xml version="1.0"?><container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container"><rootfiles><rootfile full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/></rootfiles></container>""".toByteArray())
            put("OEBPS/content.opf", """<?xml version="1.0"?><package xmlns="http://www.idpf.org/2007/opf" version="3.0"><metadata xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:title>$title</dc:title><dc:creator>$author</dc:creator></metadata><manifest><item id="nav" href="text/nav.xhtml" media-type="application/xhtml+xml" properties="nav"/><item id="c1" href="text/c1.xhtml" media-type="application/xhtml+xml"/><item id="c2" href="text/c2.xhtml" media-type="application/xhtml+xml"/><item id="cov" href="images/cover.png" media-type="image/png" properties="cover-image"/></manifest><spine><itemref idref="c1"/><itemref idref="c2"/></spine></package>""".toByteArray())
            put("OEBPS/text/nav.xhtml", """<html xmlns="http://www.w3.org/1999/xhtml" xmlns:epub="http://www.idpf.org/2007/ops"><body><nav epub:type="toc"><ol><li><a href="c1.xhtml">第一章 开端</a></li></ol></nav></body></html>""".toByteArray())
            put("OEBPS/text/c1.xhtml", """<html xmlns="http://www.w3.org/1999/xhtml"><head><title>t</title><style>p{}</style></head><body><h1>开端</h1><p>汪淼&amp;史强&nbsp;见面。</p><p><img src="../images/cover.png"/></p></body></html>""".toByteArray())
            put("OEBPS/text/c2.xhtml", """<html xmlns="http://www.w3.org/1999/xhtml"><body><h1>第二章 结尾</h1><p>完&#8212;终</p></body></html>""".toByteArray())
            put("OEBPS/images/cover.png", png)
        }
        return file.apply { writeBytes(bytes.toByteArray()) }
    }

    /** Two leading metadata lines, then 第一章 and 第二章. */
    fun txt(file: File): File = file.apply {
        writeText("凡人修仙传\n作者：忘语\n第一章 山边小村\n二愣子睁大双眼。\n第二章 青牛镇\n镇上很热闹。\n")
    }

    /**
     * A Mobipocket 6 file (PalmDOC-compressed as literal runs, UTF-8 or else code page 1252): record 0 with the MOBI
     * header and EXTH (author, title, cover offset 0), one text record, one image record. version 8 makes it KF8.
     */
    fun mobi(file: File, html: String, title: String = "雪中", author: String = "烽火", version: Int = 6, charset: Charset = Charsets.UTF_8): File {
        val text = html.toByteArray(charset)
        val packed = text.asList().chunked(8).flatMap { listOf(it.size.toByte()) + it }.toByteArray()
        fun exth(type: Int, data: ByteArray) = ByteBuffer.allocate(8 + data.size).putInt(type).putInt(8 + data.size).put(data).array()
        val exth = listOf(exth(100, author.toByteArray(charset)), exth(503, title.toByteArray(charset)), exth(201, ByteArray(4)))
        val exthLength = 12 + exth.sumOf { it.size }
        val rec0 = ByteBuffer.allocate(16 + 232 + exthLength)
            .putShort(2).putShort(0).putInt(text.size).putShort(1).putShort(4096).putShort(0).putShort(0)
            .put("MOBI".toByteArray()).putInt(232).putInt(2).putInt(if (charset == Charsets.UTF_8) 65001 else 1252).putInt(0).putInt(version)
            .putInt(108, 2).putInt(128, 0x40)
        rec0.position(248)
        rec0.put("EXTH".toByteArray()).putInt(exthLength).putInt(exth.size)
        exth.forEach { rec0.put(it) }
        val records = listOf(rec0.array(), packed, png)
        val head = 78 + 8 * records.size + 2
        val out = ByteBuffer.allocate(head + records.sumOf { it.size }).put(title.toByteArray().copyOf(32))
        out.position(60)
        out.put("BOOKMOBI".toByteArray()).putInt(0).putInt(0).putShort(records.size.toShort())
        var offset = head
        records.forEach { out.putInt(offset).putInt(0); offset += it.size }
        out.putShort(0)
        records.forEach { out.put(it) }
        return file.apply { writeBytes(out.array()) }
    }

    /** Taps 导入书籍, answers the picker with the file's Uri and waits for the import's toast. */
    fun importThroughPicker(compose: AndroidComposeTestRule<*, *>, file: File): String {
        ShadowToast.reset()
        compose.onNodeWithContentDescription("导入书籍").performClick()
        val shadow = shadowOf(compose.activity)
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        return waitForToast(compose)
    }

    /** The compose clock alone does not run the main looper, where the activity shows its toasts. */
    fun waitForToast(compose: AndroidComposeTestRule<*, *>): String {
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowToast.getTextOfLatestToast() != null
        }
        return ShadowToast.getTextOfLatestToast()
    }

    /** Puts a book on the shelf the way an import does, without the picker. */
    fun add(books: BookRepository, file: File, format: BookFormat, title: String): Book =
        runBlocking { books.importBook(Uri.fromFile(file), format, title).getOrThrow() }

    /**
     * Waits for the text, then checks it is on screen: the shelf shows a spinner until the first
     * list comes from the database, and rows follow the database only after a delete's toast.
     */
    @OptIn(ExperimentalTestApi::class)
    fun awaitShown(compose: AndroidComposeTestRule<*, *>, text: String) {
        compose.waitUntilAtLeastOneExists(hasText(text), 10_000)
        compose.onNodeWithText(text).assertIsDisplayed()
    }

    /** Lets imports write: Robolectric's StatFs reports no free space unless told. */
    fun registerSpace(context: Context) {
        ShadowStatFs.registerStats(context.filesDir, 100_000, 100_000, 100_000)
    }
}
