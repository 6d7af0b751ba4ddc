/*
 * Tests the scene-image history activity against the real SceneImageRepository and BookDao under
 * Robolectric and Hilt. Each test records images through record, which writes a PNG into filesDir
 * and advances the shadow clock a minute so that timestamps differ. It then launches the activity
 * with open, which waits for the first list, and checks listing order, the full-size preview,
 * deletion and leaving the screen. Assertions read both the Compose tree and storage: the image
 * files on disk, and the repository's flow through stored.
 */
package com.solvolix.app.sceneimagehistory

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.solvolix.app.data.local.dao.BookDao
import com.solvolix.app.data.local.entity.BookEntity
import com.solvolix.app.domain.model.SceneImage
import com.solvolix.app.domain.repository.SceneImageRepository
import com.solvolix.app.ui.library.LibraryActivity
import com.solvolix.app.ui.sceneimagehistory.SceneImageHistoryActivity
import dagger.hilt.android.testing.HiltAndroidRule
import dagger.hilt.android.testing.HiltAndroidTest
import dagger.hilt.android.testing.HiltTestApplication
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Base64
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

@HiltAndroidTest
@RunWith(RobolectricTestRunner::class)
@Config(application = HiltTestApplication::class)
class SceneImageHistoryTest {

    @get:Rule(order = 0)
    val hilt = HiltAndroidRule(this)

    /**
     * The rule is empty because each test launches the activity itself, as a scenario it closes
     * with use.
     */
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Inject lateinit var repository: SceneImageRepository
    @Inject lateinit var bookDao: BookDao

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() = hilt.inject()

    /** Records a scene image of a small PNG through the real repository, a minute after the last. */
    private fun record(bookId: String, chapterIndex: Int, text: String, analysis: String = ""): SceneImage {
        // Without this, two records could share a createdAt, leaving the newest-first order and
        // the subtitles' minutes undecided.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        // nanoTime keeps file names distinct within a test.
        val file = File(context.filesDir, "scene_${System.nanoTime()}.png")
        file.writeBytes(Base64.getDecoder().decode(PNG))
        return runBlocking {
            repository.recordSceneImage(bookId, chapterIndex, text, "prompt: $text", analysis, seed = 7, file = file)
        }.getOrThrow()
    }

    /** Opens the history and, for a book, waits until the database's first list is on screen. */
    private fun open(bookId: String?, title: String = "江湖夜雨"): ActivityScenario<SceneImageHistoryActivity> =
        ActivityScenario.launch<SceneImageHistoryActivity>(
            Intent(context, SceneImageHistoryActivity::class.java)
                .putExtra("BOOK_ID", bookId).putExtra("BOOK_TITLE", title)
        ).also {
            // A null id closes the activity at once, so there is nothing to wait for. Otherwise,
            // either the empty text or a row's delete button means the first list has arrived.
            if (bookId != null) compose.waitUntil(5_000) {
                compose.onAllNodesWithText("还没有场景图").fetchSemanticsNodes().isNotEmpty() ||
                    compose.onAllNodesWithContentDescription("删除").fetchSemanticsNodes().isNotEmpty()
            }
        }

    /**
     * Builds the row subtitle: the chapter one-based, then the minute of creation. For example,
     * chapter index 2 gives 第 3 章 · followed by the local date and time.
     */
    private fun subtitle(scene: SceneImage) =
        "第 ${scene.chapterIndex + 1} 章 · " + SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(scene.createdAt))

    /**
     * A smaller top means higher on screen.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    /**
     * Reads the repository's current list once.
     */
    private fun stored(bookId: String) = runBlocking { repository.sceneImagesFlow(bookId).first() }

    @Test
    fun listsScenesNewestFirstWithSubtitles_andEmptyStateWhenNone() {
        val older = record("b1", 0, "江边的渔火")
        val newer = record("b1", 2, "山顶的古寺", analysis = "黄昏，远景\n冷色调")
        // use closes the scenario, so the second open starts on a fresh activity.
        open("b1").use {
            compose.onNodeWithText("场景图历史 · 江湖夜雨").assertIsDisplayed()
            compose.onNodeWithText(subtitle(older)).assertIsDisplayed()
            compose.onNodeWithText(subtitle(newer)).assertIsDisplayed()
            // The analysis's first line is matched as an exact text.
            compose.onNodeWithText("黄昏，远景").assertIsDisplayed()
            // The newer record, made a minute later, sits above the older one.
            assertTrue(top("山顶的古寺") < top("江边的渔火"))
        }
        // A book with no records shows the empty state.
        open("b2").use {
            compose.onNodeWithText("还没有场景图").assertIsDisplayed()
        }
    }

    @Test
    fun previewsOneFullSize() {
        record("b1", 0, "江边的渔火")
        open("b1").use {
            compose.onNodeWithText("江边的渔火").performClick()
            // The unmerged tree counts each image node separately. With the preview open there are
            // two, the thumbnail first.
            val images = compose.onAllNodesWithContentDescription("场景图", useUnmergedTree = true).assertCountEquals(2)
            val thumb = images[0].fetchSemanticsNode().size.width
            val preview = images[1].fetchSemanticsNode().size.width
            // More than twice the thumbnail's width counts as full size.
            assertTrue("preview $preview vs thumbnail $thumb", preview > 2 * thumb)
            compose.onNodeWithText("关闭").performClick()
            // Closing the preview leaves only the thumbnail.
            compose.onAllNodesWithContentDescription("场景图", useUnmergedTree = true).assertCountEquals(1)
        }
    }

    @Test
    fun deletesOneAfterConfirming() {
        val kept = record("b1", 0, "江边的渔火")
        val gone = record("b1", 1, "山顶的古寺")
        open("b1").use {
            // Rows are newest first, so the first delete button belongs to gone, which was
            // recorded a minute after kept.
            compose.onAllNodesWithContentDescription("删除")[0].performClick()
            compose.onNodeWithText("删除场景图").assertIsDisplayed()
            // This 删除 is the dialog's confirm button; the row's delete is an icon found by content
            // description.
            compose.onNodeWithText("删除").performClick()
            compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("删除").fetchSemanticsNodes().size == 1 }
            compose.onNodeWithText("江边的渔火").assertIsDisplayed()
        }
        // Deleting removes the image file as well as the row, and leaves the other record's file
        // alone.
        assertFalse(File(gone.filePath).exists())
        assertTrue(File(kept.filePath).exists())
        assertEquals(listOf(kept.id), stored("b1").map { it.id })
    }

    @Test
    fun backReturnsToTheShelf() {
        runBlocking {
            // Inserted directly through the DAO, so the shelf has one book whose menu opens the
            // history.
            bookDao.insertBook(BookEntity("b1", "江湖夜雨", null, null, File(context.filesDir, "b1.txt").path, "TXT", 1L, null))
        }
        ActivityScenario.launch(LibraryActivity::class.java).use { shelf ->
            compose.onNodeWithContentDescription("更多操作").performClick()
            compose.onNodeWithText("场景图历史").performClick()
            lateinit var started: Intent
            // Robolectric records the start instead of performing it, so the test launches the
            // captured intent itself.
            shelf.onActivity { started = shadowOf(it).nextStartedActivity }
            assertEquals(SceneImageHistoryActivity::class.java.name, started.component?.className)
            ActivityScenario.launch<SceneImageHistoryActivity>(started).use { history ->
                compose.onNodeWithText("场景图历史 · 江湖夜雨").assertIsDisplayed()
                lateinit var activity: SceneImageHistoryActivity
                history.onActivity { activity = it }
                compose.onNodeWithContentDescription("返回").performClick()
                // Back finishes the history activity rather than starting another.
                assertTrue(activity.isFinishing)
            }
            // The shelf scenario is still open underneath, with its book showing.
            compose.onNodeWithText("江湖夜雨").assertIsDisplayed()
        }
    }

    @Test
    fun cancellingKeepsTheImage_andAMissingFileStillLetsTheRowGo() {
        val scene = record("b1", 0, "江边的渔火")
        open("b1").use {
            compose.onNodeWithContentDescription("删除").performClick()
            compose.onNodeWithText("取消").performClick()
            // Cancelling closes the dialog and leaves both the file and the row.
            compose.onNodeWithText("删除场景图").assertDoesNotExist()
            assertTrue(File(scene.filePath).exists())
            assertEquals(1, stored("b1").size)

            // Removing the file by hand shows that an image file gone from disk does not stop the
            // row from being deleted.
            File(scene.filePath).delete()
            compose.onNodeWithContentDescription("删除").performClick()
            compose.onNodeWithText("删除").performClick()
            compose.waitUntil(5_000) { compose.onAllNodesWithText("还没有场景图").fetchSemanticsNodes().isNotEmpty() }
        }
        assertTrue(stored("b1").isEmpty())
    }

    @Test
    fun withoutABookIdTheActivityCloses() {
        // Without a book id the activity finishes while launching and shows a toast, and open
        // skips its wait.
        open(null).use {
            assertEquals("书籍 ID 无效", ShadowToast.getTextOfLatestToast())
            assertEquals(Lifecycle.State.DESTROYED, it.state)
        }
    }

    private companion object {
        /** A 1×1 PNG. */
        const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="
    }
}
