/*
 * Exercises shelf groups on LibraryActivity under Robolectric, with a Hilt-injected
 * BookRepository. Each test puts TXT books on the shelf through the repository, waits for their
 * rows, then changes groups through the screen's menus and dialogs or through the repository
 * directly. It checks the group headers, written as "name（count）" with full-width parentheses, and
 * reads each book's groupId back from the repository. setUp must inject and register free space
 * before any book is added.
 */
package com.solvolix.app.library

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.solvolix.app.domain.model.Book
import com.solvolix.app.domain.model.BookFormat
import com.solvolix.app.domain.repository.BookRepository
import com.solvolix.app.ui.library.LibraryActivity
import dagger.hilt.android.testing.HiltAndroidRule
import dagger.hilt.android.testing.HiltAndroidTest
import dagger.hilt.android.testing.HiltTestApplication
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Groups on the shelf: create, rename, delete, move a book in and out, expand and collapse. */
@OptIn(ExperimentalTestApi::class)
@HiltAndroidTest
@RunWith(RobolectricTestRunner::class)
@Config(application = HiltTestApplication::class)
class LibraryGroupsTest {

    /**
     * Order 0 makes the Hilt rule the outer rule, so its components exist before the compose rule
     * launches LibraryActivity.
     */
    @get:Rule(order = 0)
    val hilt = HiltAndroidRule(this)

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<LibraryActivity>()

    /**
     * Set by hilt.inject(). The tests change books and groups through it and then wait for the
     * screen to show each change.
     */
    @Inject lateinit var books: BookRepository

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        hilt.inject()
        // Without this, Robolectric's StatFs reports no free space and imports cannot write.
        BookFiles.registerSpace(context)
    }

    /**
     * Every call rewrites the same cache file src.txt. The displayed title comes from the
     * argument, not from the file. The wait lets later clicks find the row.
     */
    private fun addTxt(title: String): Book {
        val book = BookFiles.add(books, BookFiles.txt(File(context.cacheDir, "src.txt")), BookFormat.TXT, title)
        compose.waitUntilAtLeastOneExists(hasText(title))
        return book
    }

    /**
     * onNodeWithContentDescription fails if more than one node matches, so the "分组操作" button must
     * be unique, as it is with one group on screen.
     */
    private fun groupMenu(item: String) {
        compose.onNodeWithContentDescription("分组操作").performClick()
        compose.onNodeWithText(item).performClick()
    }

    /**
     * A null result means the book is ungrouped.
     */
    private fun groupOf(book: Book): String? = runBlocking { books.getBook(book.id).getOrThrow().groupId }

    @Test
    fun createsRenamesAndDeletesAGroup() {
        val book = addTxt("凡人修仙传")
        compose.onNodeWithContentDescription("新建分组").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("武侠")
        compose.onNodeWithText("创建").performClick()
        compose.waitUntilAtLeastOneExists(hasText("武侠（0）"))
        compose.onNodeWithText("未分组（1）").assertIsDisplayed()

        groupMenu("重命名分组")
        compose.onNode(hasSetTextAction()).performTextReplacement("仙侠")
        compose.onNodeWithText("确定").performClick()
        compose.waitUntilAtLeastOneExists(hasText("仙侠（0）"))
        // single() also asserts that the rename replaced the group rather than adding a second
        // one.
        runBlocking { books.setBookGroup(book.id, books.getAllGroups().first().single().id) }
        compose.waitUntilAtLeastOneExists(hasText("仙侠（1）"))

        // Deleting a group keeps its books: they go back to the ungrouped shelf.
        groupMenu("删除分组")
        compose.onNodeWithText("删除").performClick()
        // substring = true matches any node containing the name, such as the header with its
        // count, so none may remain.
        compose.waitUntilDoesNotExist(hasText("仙侠", substring = true))
        // With no group left, the "未分组" header is gone while the book row stays on screen.
        compose.onNodeWithText("未分组（1）").assertDoesNotExist()
        compose.onNodeWithText("凡人修仙传").assertIsDisplayed()
        assertNull(groupOf(book))
    }

    @Test
    fun movesABookIntoAGroupAndBack() {
        val book = addTxt("凡人修仙传")
        // The group is made through the repository; only the move goes through the UI.
        val group = runBlocking { books.createGroup("武侠").getOrThrow() }
        compose.waitUntilAtLeastOneExists(hasText("武侠（0）"))

        compose.onNodeWithContentDescription("更多操作").performClick()
        compose.onNodeWithText("移动到分组").performClick()
        // The exact text match picks the dialog's "武侠" option, not the "武侠（0）" header.
        compose.onNodeWithText("武侠").performClick()
        compose.waitUntilAtLeastOneExists(hasText("武侠（1）"))
        assertEquals(group.id, groupOf(book))

        compose.onNodeWithContentDescription("更多操作").performClick()
        compose.onNodeWithText("移动到分组").performClick()
        // As above, the exact "未分组" matches the dialog option rather than a header.
        compose.onNodeWithText("未分组").performClick()
        compose.waitUntilAtLeastOneExists(hasText("未分组（1）"))
        compose.onNodeWithText("武侠（0）").assertIsDisplayed()
        assertNull(groupOf(book))
    }

    @Test
    fun expandsAndCollapsesGroups() {
        val inGroup = addTxt("凡人修仙传")
        addTxt("雪中悍刀行")
        runBlocking { books.setBookGroup(inGroup.id, books.createGroup("仙侠").getOrThrow().id) }
        compose.waitUntilAtLeastOneExists(hasText("仙侠（1）"))

        // Collapsing removes the group's rows from the tree, not just from view, so
        // assertDoesNotExist holds.
        compose.onNodeWithText("仙侠（1）").performClick()
        compose.onNodeWithText("凡人修仙传").assertDoesNotExist()
        compose.onNodeWithText("未分组（1）").performClick()
        compose.onNodeWithText("雪中悍刀行").assertDoesNotExist()

        // A second tap on each header expands it again.
        compose.onNodeWithText("仙侠（1）").performClick()
        compose.onNodeWithText("凡人修仙传").assertIsDisplayed()
        compose.onNodeWithText("未分组（1）").performClick()
        compose.onNodeWithText("雪中悍刀行").assertIsDisplayed()
    }
}
