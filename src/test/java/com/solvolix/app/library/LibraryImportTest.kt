/*
 * Tests book import for EPUB, TXT and MOBI files built by BookFiles in the cache directory. Most
 * tests go through the file picker via importThroughPicker and check the returned toast. They then
 * check the shelf row: title, author, format label and cover. Finally they read the parsed
 * chapters back from the repository with getBookContent. The encoding test skips the picker and
 * calls BookFiles.add. The refusal tests check that the shelf stays empty and that nothing is left
 * under filesDir/books.
 */
package com.solvolix.app.library

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.solvolix.app.domain.model.Book
import com.solvolix.app.domain.model.BookContent
import com.solvolix.app.domain.model.BookFormat
import com.solvolix.app.domain.model.isReaderImageMarker
import com.solvolix.app.domain.model.readerImagePath
import com.solvolix.app.domain.repository.BookRepository
import com.solvolix.app.library.BookFiles.importThroughPicker
import com.solvolix.app.ui.library.LibraryActivity
import dagger.hilt.android.testing.HiltAndroidRule
import dagger.hilt.android.testing.HiltAndroidTest
import dagger.hilt.android.testing.HiltTestApplication
import java.io.File
import java.nio.charset.Charset
import javax.inject.Inject
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Import from the file picker: each format parsed into chapters, the row on the shelf, the toasts. */
@OptIn(ExperimentalTestApi::class)
@HiltAndroidTest
@RunWith(RobolectricTestRunner::class)
@Config(application = HiltTestApplication::class)
class LibraryImportTest {

    @get:Rule(order = 0)
    val hilt = HiltAndroidRule(this)

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<LibraryActivity>()

    @Inject lateinit var books: BookRepository

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        hilt.inject()
        BookFiles.registerSpace(context)
    }

    /**
     * first() takes the flow's current list. single() asserts that exactly one book is on the
     * shelf.
     */
    private fun onlyBookContent(): BookContent = runBlocking {
        val book = books.getAllBooks().first().single()
        books.getBookContent(book.id).getOrThrow()
    }

    /** A chapter's paragraphs: its non-blank lines. */
    private fun paragraphs(text: String) = text.lines().filter { it.isNotBlank() }

    /**
     * Exactly one line of the chapter must be an image marker. Its path is turned into a File so
     * the test can check that the image was extracted to disk.
     */
    private fun imageFileOf(chapterText: String): File =
        File(chapterText.lines().single { it.isReaderImageMarker() }.readerImagePath())

    @Test
    fun importsAnEpub() {
        assertEquals("导入成功", importThroughPicker(compose, BookFiles.epub(File(context.cacheDir, "三体.epub"))))

        compose.waitUntilAtLeastOneExists(hasText("三体"))
        compose.onNodeWithText("刘慈欣").assertIsDisplayed()
        compose.onNodeWithText("EPUB").assertIsDisplayed()
        compose.onNodeWithContentDescription("封面").assertIsDisplayed()
        val content = onlyBookContent()
        // The first title comes from the nav entry, although its h1 reads 开端. The second chapter
        // has no nav entry, so its title is its h1.
        assertEquals(listOf("第一章 开端", "第二章 结尾"), content.chapters.map { it.title })
        // &amp; decodes to & and &nbsp; to a plain space. take(2) stops before the image marker
        // line that follows.
        assertEquals(listOf("开端", "汪淼&史强 见面。"), paragraphs(content.chapters[0].content).take(2))
        assertTrue(imageFileOf(content.chapters[0].content).exists())
        // &#8212; is decoded to an em dash.
        assertEquals(listOf("第二章 结尾", "完—终"), paragraphs(content.chapters[1].content))
    }

    @Test
    fun importsATxt() {
        // The two leading lines come before the first 第一章 heading and end up in neither chapter.
        assertEquals("导入成功", importThroughPicker(compose, BookFiles.txt(File(context.cacheDir, "凡人修仙传.txt"))))

        compose.waitUntilAtLeastOneExists(hasText("凡人修仙传"))
        compose.onNodeWithText("TXT").assertIsDisplayed()
        val content = onlyBookContent()
        assertEquals(listOf("第一章 山边小村", "第二章 青牛镇"), content.chapters.map { it.title })
        // Each chapter's content is only its body line; the heading line is not part of it.
        assertEquals(listOf("二愣子睁大双眼。", "镇上很热闹。"), content.chapters.map { it.content })
    }

    @Test
    fun importsAMobi() {
        // BookFiles writes 2 as the first image record index. The one-based recindex "00001"
        // therefore points at record 2, the PNG.
        val html = "<html><body><h1>第一章 出凉州</h1><p>徐凤年&amp;老黄</p><img recindex=\"00001\"/>" +
            "<mbp:pagebreak/><h1>第二章 回北凉</h1><p>到家。</p></body></html>"
        assertEquals("导入成功", importThroughPicker(compose, BookFiles.mobi(File(context.cacheDir, "雪中.mobi"), html)))

        compose.waitUntilAtLeastOneExists(hasText("雪中"))
        // Author, title and cover come from the EXTH records 100, 503 and 201. Record 201 holds
        // cover offset 0, which is the first image.
        compose.onNodeWithText("烽火").assertIsDisplayed()
        compose.onNodeWithText("MOBI").assertIsDisplayed()
        compose.onNodeWithContentDescription("封面").assertIsDisplayed()
        val content = onlyBookContent()
        assertEquals(listOf("第一章 出凉州", "第二章 回北凉"), content.chapters.map { it.title })
        // Unlike the chapter text, the h1 heading stays as the first paragraph here.
        assertEquals(listOf("第一章 出凉州", "徐凤年&老黄"), paragraphs(content.chapters[0].content).take(2))
        assertTrue(imageFileOf(content.chapters[0].content).exists())
        assertEquals(listOf("第二章 回北凉", "到家。"), paragraphs(content.chapters[1].content))
    }

    @Test
    fun importsReadTheBooksEncoding() {
        fun content(book: Book) = runBlocking { books.getBookContent(book.id).getOrThrow() }
        // A code page 1252 MOBI: its one chapter takes the EXTH title, decoded in that code page.
        val cp1252 = BookFiles.mobi(File(context.cacheDir, "cafe.mobi"), "<p>Crème brûlée</p>", title = "Café", charset = Charset.forName("windows-1252"))
        // The title passed in is "cafe", so "Café" can only come from the EXTH title. Its é must
        // be decoded as code page 1252, since the header declares 1252 rather than UTF-8.
        assertEquals("Café", content(BookFiles.add(books, cp1252, BookFormat.MOBI, "cafe")).chapters.single().title)
        // A GBK TXT whose 4096-byte encoding sample ends inside a two-byte character.
        val body = "a" + "山".repeat(3000)
        val gbk = File(context.cacheDir, "山.txt").apply { writeBytes("第一章 开始\n$body\n".toByteArray(Charset.forName("GBK"))) }
        // The content equals the body exactly: the heading line and the trailing newline are both
        // dropped.
        assertEquals(body, content(BookFiles.add(books, gbk, BookFormat.TXT, "山")).chapters.single().content)
    }

    @Test
    fun aBrokenFileIsRefusedWithAToast() {
        // The .azw name is accepted, but 40 bytes of 7 cannot be parsed.
        val broken = File(context.cacheDir, "坏书.azw").apply { writeBytes(ByteArray(40) { 7 }) }

        assertEquals("文件格式不支持或文件已损坏", importThroughPicker(compose, broken))

        BookFiles.awaitShown(compose, "书架空空如也")
        // list()!! requires the books directory to exist; it must also be empty.
        assertEquals(emptyList<String>(), File(context.filesDir, "books").list()!!.toList())
    }

    @Test
    fun unsupportedNamesAndKf8FilesAreRefused() {
        // The file is refused by its .pdf name.
        val pdf = File(context.cacheDir, "手册.pdf").apply { writeText("%PDF-1.4") }
        assertEquals("不支持的文件格式（支持 EPUB / TXT / MOBI / AZW）", importThroughPicker(compose, pdf))

        // Version 8 in the MOBI header marks the file as KF8. That brings its own refusal message,
        // and the shelf stays empty.
        val kf8 = BookFiles.mobi(File(context.cacheDir, "新书.azw3"), "<p>正文</p>", version = 8)
        assertEquals("这是 AZW3(KF8) 格式，暂不支持。请用 Calibre 转成 EPUB 或 MOBI。", importThroughPicker(compose, kf8))
        BookFiles.awaitShown(compose, "书架空空如也")
    }
}
