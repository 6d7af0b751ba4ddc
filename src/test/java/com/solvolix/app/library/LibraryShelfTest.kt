/*
 * Drives LibraryActivity under Robolectric with Hilt injection. It checks what a shelf row shows,
 * which activity each tap or menu item starts, the hidden shelf, deleting a book and opening
 * settings. Books reach the shelf through BookFiles helpers and the injected BookRepository, and
 * reading state through ProgressRepository. Assertions read three things: the Compose tree, the
 * intents Robolectric records as started, and files under the app's cache and files directories.
 * Tests wait for a text to appear before acting on the shelf.
 */
package com.solvolix.app.library

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.solvolix.app.domain.model.Book
import com.solvolix.app.domain.model.BookFormat
import com.solvolix.app.domain.model.ReadingProgress
import com.solvolix.app.domain.repository.BookRepository
import com.solvolix.app.domain.repository.ProgressRepository
import com.solvolix.app.library.BookFiles.importThroughPicker
import com.solvolix.app.ui.library.LibraryActivity
import dagger.hilt.android.testing.HiltAndroidRule
import dagger.hilt.android.testing.HiltAndroidTest
import dagger.hilt.android.testing.HiltTestApplication
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The shelf's rows, what a row opens, the hidden shelf, deleting a book and settings. */
@OptIn(ExperimentalTestApi::class)
@HiltAndroidTest
@RunWith(RobolectricTestRunner::class)
@Config(application = HiltTestApplication::class)
class LibraryShelfTest {

    /**
     * Hilt's rule has to run first, so that the test component exists before the compose rule
     * launches LibraryActivity for each test.
     */
    @get:Rule(order = 0)
    val hilt = HiltAndroidRule(this)

    /**
     * The rule launches LibraryActivity before each test's setUp runs, so every test starts on the
     * normal shelf.
     */
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<LibraryActivity>()

    /**
     * Both repositories are filled by hilt.inject() in setUp. Tests write through them directly to
     * set up state that the shelf then has to show.
     */
    @Inject lateinit var books: BookRepository
    @Inject lateinit var progress: ProgressRepository

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        // Injection must come before any helper touches the repositories.
        hilt.inject()
        BookFiles.registerSpace(context)
    }

    /**
     * Adds the EPUB 三体 through the repository and returns only once its title is on screen, so
     * callers can click the row at once.
     */
    private fun addEpub(): Book {
        val book = BookFiles.add(books, BookFiles.epub(File(context.cacheDir, "src.epub")), BookFormat.EPUB, "三体")
        compose.waitUntilAtLeastOneExists(hasText("三体"))
        return book
    }

    /**
     * Takes the next intent that Robolectric recorded as started from this activity and removes
     * it, so each call consumes one start. It returns null when none is left.
     */
    private fun nextStarted(): Intent = shadowOf(compose.activity).nextStartedActivity

    /**
     * Accepts only an explicit intent, with a matching component class name and BOOK_ID extra. An
     * intent without a component fails on the !! instead.
     */
    private fun assertOpened(intent: Intent, className: String, book: Book) {
        assertEquals(className, intent.component!!.className)
        assertEquals(book.id, intent.getStringExtra("BOOK_ID"))
    }

    @Test
    fun showsBooksWithProgressRefreshedOnReturn() {
        // Starting from the empty-shelf text means the row that follows can only come from
        // addEpub.
        BookFiles.awaitShown(compose, "书架空空如也")
        val book = addEpub()
        compose.onNodeWithText("刘慈欣").assertIsDisplayed()
        compose.onNodeWithText("EPUB").assertIsDisplayed()
        compose.onNodeWithContentDescription("封面").assertIsDisplayed()
        compose.onNodeWithText("未读").assertIsDisplayed()

        // Saves chapter index 1, which the shelf shows one-based as 读到第 2 章 once the pause and
        // resume below have run.
        runBlocking { progress.saveProgress(ReadingProgress(book.id, 1, 0, lastUpdated = 1L)) }
        // Moving down to STARTED pauses the activity and moving back to RESUMED resumes it, the
        // same callbacks it gets when the user returns from another screen.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)

        compose.waitUntilAtLeastOneExists(hasText("读到第 2 章"))
    }

    @Test
    fun opensABook() {
        val book = addEpub()
        compose.onNodeWithText("三体").performClick()
        assertOpened(nextStarted(), "com.solvolix.app.ui.reader.ReaderActivity", book)
    }

    @Test
    fun opensCharacterLibraryAndSceneImageHistory() {
        val book = addEpub()
        // A long press on the row opens the character library rather than the reader.
        compose.onNodeWithText("三体").performTouchInput { longClick() }
        assertOpened(nextStarted(), "com.solvolix.app.ui.characterlibrary.CharacterLibraryActivity", book)

        // The overflow menu's character-library item is checked only for its title extra.
        compose.onNodeWithContentDescription("更多操作").performClick()
        compose.onNodeWithText("角色库").performClick()
        assertEquals("三体", nextStarted().getStringExtra("BOOK_TITLE"))

        compose.onNodeWithContentDescription("更多操作").performClick()
        compose.onNodeWithText("场景图历史").performClick()
        val history = nextStarted()
        assertOpened(history, "com.solvolix.app.ui.sceneimagehistory.SceneImageHistoryActivity", book)
        assertEquals("三体", history.getStringExtra("BOOK_TITLE"))
    }

    @Test
    fun booksImportedOnTheHiddenShelfStayThere() {
        // The hidden shelf is entered first, so the import below happens while it is shown.
        compose.onNodeWithContentDescription("隐藏书架").performClick()
        BookFiles.awaitShown(compose, "隐藏书架是空的")

        // importThroughPicker returns the toast text it saw. The row's title is the file name
        // without its extension.
        assertEquals("导入成功", importThroughPicker(compose, BookFiles.txt(File(context.cacheDir, "私藏.txt"))))
        compose.waitUntilAtLeastOneExists(hasText("私藏"))

        compose.onNodeWithContentDescription("退出隐藏书架").performClick()
        BookFiles.awaitShown(compose, "书架空空如也")
        // The book imported while the hidden shelf was shown does not appear on the normal shelf.
        compose.onNodeWithText("私藏").assertDoesNotExist()
    }

    @Test
    fun deletesABookAfterConfirming() {
        val book = addEpub()
        // These are the extra paths the delete has to clean up besides the book file and cover:
        // the edited-content JSON and the image directory, both keyed by book id.
        val edited = File(context.filesDir, "edited_books/${book.id}.json")
        val images = File(context.filesDir, "book_images/${book.id}")
        // Saving the unchanged content back and saving a progress row fill the other stores. That
        // way the absence checks after deletion prove something was removed.
        runBlocking {
            books.saveBookContent(books.getBookContent(book.id).getOrThrow())
            progress.saveProgress(ReadingProgress(book.id, 0, 0, lastUpdated = 1L))
        }
        // Precondition: the edited file, a non-empty image directory and the cover all exist
        // before the delete.
        assertTrue(edited.exists() && images.list()!!.isNotEmpty() && File(book.coverPath!!).exists())

        compose.onNodeWithContentDescription("更多操作").performClick()
        // The first 删除 is the menu item and the second is the confirm button in the dialog it
        // opens.
        compose.onNodeWithText("删除").performClick()
        compose.onNodeWithText("删除").performClick()
        assertEquals("删除成功", BookFiles.waitForToast(compose))
        BookFiles.awaitShown(compose, "书架空空如也")
        // Each file's path is the assertion message, so a failure names whichever file survived.
        listOf(File(book.filePath), images, File(book.coverPath!!), edited).forEach { assertFalse(it.path, it.exists()) }
        runBlocking {
            // Progress comes back as a successful null, while looking up the book itself gives a
            // failure result.
            assertNull(progress.getProgress(book.id).getOrThrow())
            assertTrue(books.getBook(book.id).isFailure)
        }
    }

    @Test
    fun opensSettings() {
        compose.onNodeWithContentDescription("设置").performClick()
        assertEquals("com.solvolix.app.ui.settings.SettingsActivity", nextStarted().component!!.className)
    }
}
