/*
 * Exercises ReaderActivity end to end under Robolectric. Each test imports a TXT through
 * ImportBookUseCase, launches the reader with ActivityScenario, and checks one area: layout modes,
 * navigation, saved progress, completion, annotations, find-and-replace, read-aloud or scene
 * images. State is set up and verified through the injected repositories and FileStorage, and the
 * screen is read through a compose rule that attaches to whichever activity is running. Every
 * scenario launched goes into scenarios, so tearDown can close it, stop TTS and wait for
 * MacJobManager's queue to empty before the next test. There are two ways to wait: waitText for UI
 * that appears on its own, and until, which also advances the main looper's clock for playback and
 * background jobs.
 */
package com.solvolix.app.reader

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.WindowManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.solvolix.app.data.storage.FileStorage
import com.solvolix.app.domain.model.AIServiceSettings
import com.solvolix.app.domain.model.Annotation
import com.solvolix.app.domain.model.BookFormat
import com.solvolix.app.domain.model.ReaderSettings
import com.solvolix.app.domain.model.ReadingMode
import com.solvolix.app.domain.model.ReadingProgress
import com.solvolix.app.domain.repository.AnnotationRepository
import com.solvolix.app.domain.repository.ProgressRepository
import com.solvolix.app.domain.repository.SettingsRepository
import com.solvolix.app.domain.tts.TTSCacheStorage
import com.solvolix.app.domain.tts.TTSConfig
import com.solvolix.app.domain.tts.TTSController
import com.solvolix.app.domain.tts.TTSProvider
import com.solvolix.app.domain.tts.TTSService
import com.solvolix.app.domain.tts.TTSState
import com.solvolix.app.domain.usecase.GenerateSceneImageUseCase
import com.solvolix.app.domain.usecase.ImportBookUseCase
import com.solvolix.app.service.MacJobManager
import com.solvolix.app.testing.StandInNetworkModule
import com.solvolix.app.ui.library.LibraryActivity
import com.solvolix.app.ui.reader.ReaderActivity
import com.solvolix.app.ui.reader.TextPaginationHelper
import dagger.hilt.android.testing.HiltAndroidRule
import dagger.hilt.android.testing.HiltAndroidTest
import dagger.hilt.android.testing.HiltTestApplication
import java.io.File
import java.time.Duration
import javax.inject.Inject
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/**
 * Native graphics mode and a fixed 360×640 dp xhdpi screen pin the text measurement that the page
 * counts below depend on, such as the first chapter fitting one page (1 / 1).
 */
@HiltAndroidTest
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HiltTestApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class ReaderTest {

    @get:Rule(order = 0)
    val hilt = HiltAndroidRule(this)

    /**
     * The rule is empty because each test launches its own activity with ActivityScenario; the
     * rule finds the Compose content of whichever activity is showing.
     */
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Inject lateinit var importBook: ImportBookUseCase
    @Inject lateinit var progress: ProgressRepository
    @Inject lateinit var settings: SettingsRepository
    @Inject lateinit var annotations: AnnotationRepository
    @Inject lateinit var fileStorage: FileStorage
    @Inject lateinit var tts: TTSController
    @Inject lateinit var jobs: MacJobManager
    @Inject lateinit var ttsService: TTSService
    @Inject lateinit var sceneImage: GenerateSceneImageUseCase

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        hilt.inject()
        // Registers 100,000 total, free and available blocks for filesDir with the StatFs shadow,
        // so code that asks for free space there sees room.
        ShadowStatFs.registerStats(context.filesDir, 100_000, 100_000, 100_000)
    }

    /** Read-aloud and background jobs go on after the reader closes; each test ends with them done. */
    @After
    fun tearDown() {
        // Only scenarios that are still alive are closed, since some tests close their own.
        scenarios.filter { it.state != Lifecycle.State.DESTROYED }.forEach { it.close() }
        tts.stop()
        // Waiting through until keeps the looper clock moving, so queued jobs finish here instead
        // of running into the next test.
        until { jobs.running.value == null && jobs.pending.value.isEmpty() }
    }

    /** Imports a three-chapter TXT through the app's import; the second chapter runs over several pages. */
    private fun importTxt(firstChapter: String = "山路很长。他走了很久。\n第二段在这里。"): String {
        // Each of these forty paragraphs contains 桥头 exactly once, which is why replacing it
        // reports 40 matches.
        val long = (1..40).joinToString("\n") { "这是第${it}段，夜色渐深，灯火一盏一盏亮起，他仍在桥头等候。" }
        val text = "第一章 开端\n$firstChapter\n" +
            "第二章 相遇\n$long\n第三章 终章\n故事到这里结束了。\n"
        val file = File(context.cacheDir, "测试书.txt").apply { writeText(text) }
        // Goes through the real import, so the three chapters come from the app's own splitting at
        // the 第…章 lines. getOrThrow fails the test if the import fails.
        return runBlocking { importBook.execute(Uri.fromFile(file), BookFormat.TXT, "测试书") }.getOrThrow().id
    }

    /**
     * Holds every scenario launched through open, plus the shelf launched in one test, so tearDown
     * can close them.
     */
    private val scenarios = mutableListOf<ActivityScenario<*>>()

    /**
     * The id may be null; either way the scenario is recorded for tearDown.
     */
    private fun open(bookId: String?): ActivityScenario<ReaderActivity> =
        ActivityScenario.launch<ReaderActivity>(Intent(context, ReaderActivity::class.java).putExtra("BOOK_ID", bookId))
            .also { scenarios += it }

    private fun useSettings(s: ReaderSettings) = runBlocking { settings.saveReaderSettings(s).getOrThrow() }

    /**
     * Chapter and page are zero-based: chapter 1 opens 第二章, and page 2 shows as 3 / n.
     */
    private fun saveProgress(bookId: String, chapter: Int, page: Int = 0, offset: Int = 0, completedAt: Long? = null) =
        runBlocking {
            progress.saveProgress(ReadingProgress(bookId, chapter, offset, page, 1L, 60_000L, completedAt)).getOrThrow()
        }

    /**
     * Returns null both when nothing is saved and when the read fails.
     */
    private fun stored(bookId: String) = runBlocking { progress.getProgress(bookId).getOrNull() }

    /**
     * Matches as a substring with a five-second limit; waitUntil throws on timeout, which fails
     * the test.
     */
    private fun waitText(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits with the main looper's clock running, so that background jobs and playback finish. */
    private fun until(condition: () -> Boolean) {
        // A one-minute wall-clock limit, separate from the looper clock that the loop advances.
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // The paused main looper runs delayed tasks only when its clock moves. Each pass
            // therefore advances it 50 ms and then lets Compose settle.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            compose.waitForIdle()
        }
    }

    /**
     * Checks once without waiting, for use inside until.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun useStandIn() = runBlocking {
        // LLM calls get the /v1 suffix, while image and TTS calls use the bare base URL.
        val base = StandInNetworkModule.server.baseUrl()
        settings.saveAIServiceSettings(AIServiceSettings(llmBaseUrl = "$base/v1", imageBaseUrl = base, ttsBaseUrl = base)).getOrThrow()
        settings.saveTTSConfig(TTSConfig(provider = TTSProvider.FASTER_QWEN, qwenServiceUrl = base, perCharacterNarration = true))
            .getOrThrow()
    }

    @Test
    fun opensBookAndRestoresSavedChapterAndPage() {
        val id = importTxt()
        saveProgress(id, chapter = 1, page = 2)
        open(id)
        // Any page indicator appearing means pagination has finished.
        waitText("/ ")
        compose.onAllNodesWithText("第二章 相遇").onFirst().assertIsDisplayed()
        // The saved page 2 is zero-based, so the indicator reads 3 / n.
        compose.onNodeWithText("3 / ", substring = true).assertIsDisplayed()
    }

    @Test
    fun missingOrUnknownBookId() {
        // Launched directly rather than through open. With no BOOK_ID the activity finishes during
        // launch, so it is already destroyed when launch returns.
        val scenario = ActivityScenario.launch<ReaderActivity>(Intent(context, ReaderActivity::class.java))
        assertEquals(Lifecycle.State.DESTROYED, scenario.state)
        assertEquals("书籍 ID 无效", ShadowToast.getTextOfLatestToast())

        // With an id that matches no book, the activity stays open and shows the error in its
        // content instead.
        open("no-such-book")
        waitText("书籍不存在")
    }

    @Test
    fun pageAndScrollModesFollowReaderSettings() {
        val id = importTxt()
        useSettings(ReaderSettings(readingMode = ReadingMode.SCROLL, keepScreenOn = true))
        val scenario = open(id)
        waitText("山路很长")
        // Scroll mode: chapter title, paragraphs and the chapter's end, no page numbers
        compose.onAllNodesWithText("第一章 开端").onFirst().assertIsDisplayed()
        compose.onNodeWithText("第二段在这里。").assertIsDisplayed()
        assertTrue(compose.onAllNodesWithText("下一章").fetchSemanticsNodes().size >= 2)
        assertTrue(compose.onAllNodesWithText("1 / ", substring = true).fetchSemanticsNodes().isEmpty())
        scenario.onActivity {
            // keepScreenOn in the saved settings sets FLAG_KEEP_SCREEN_ON on the window.
            assertTrue(it.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        }

        // Switching to page mode is saved to the settings and lays the chapter out in pages
        compose.onNodeWithText("翻页模式").performClick()
        waitText("1 / 1")
        // Reads the persisted settings rather than the screen, to prove the mode switch was saved.
        assertEquals(ReadingMode.PAGE, runBlocking { settings.getReaderSettingsFlow().first() }.readingMode)
        // Paging past the chapter's last page opens the next chapter, whose text fills several pages
        compose.onRoot().performTouchInput { swipeLeft() }
        waitText("这是第1段")
        compose.onNodeWithText("1 / ", substring = true).assertIsDisplayed()
        // The absence of 1 / 1 means the second chapter spans more than one page.
        assertTrue(compose.onAllNodesWithText("1 / 1").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun chapterListJumpsToChapter() {
        val id = importTxt()
        open(id)
        waitText("山路很长")
        compose.onNodeWithContentDescription("目录").performClick()
        compose.onNodeWithText("章节列表").assertIsDisplayed()
        compose.onNodeWithText("第三章 终章").performClick()
        waitText("故事到这里结束了")
        compose.onNodeWithText("故事到这里结束了。").assertIsDisplayed()
        compose.onAllNodesWithText("第三章 终章").onFirst().assertIsDisplayed()
    }

    @Test
    fun progressAndReadingTimeSavedOnPauseAndShownOnShelf() {
        val id = importTxt()
        val scenario = open(id)
        waitText("山路很长")
        // The first 下一章 node moves the reader to the second chapter, index 1.
        compose.onAllNodesWithText("下一章").onFirst().performClick()
        waitText("这是第1段")
        // Three minutes pass on the looper clock while the chapter is open, and they count as
        // reading time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        // Dropping to CREATED runs onPause and onStop, which is when progress is written.
        scenario.moveToState(Lifecycle.State.CREATED)
        compose.waitUntil(5_000) { stored(id)?.chapterIndex == 1 }
        // The three minutes of this session
        assertTrue(stored(id)!!.totalReadingTimeMs in 180_000L..240_000L)
        scenario.close()

        // Added to scenarios so that tearDown closes the shelf too.
        scenarios += ActivityScenario.launch(LibraryActivity::class.java)
        waitText("读到第 2 章")
    }

    @Test
    fun finishBookShowsCompletionSummaryAgainOnReopen() {
        val id = importTxt()
        useSettings(ReaderSettings(readingMode = ReadingMode.SCROLL))
        // Chapter index 2 is the last of three, so scroll mode shows its end along with the finish
        // button.
        saveProgress(id, chapter = 2)
        val first = open(id)
        waitText("故事到这里结束了")
        compose.onNodeWithText("完结本书").performClick()
        compose.onNodeWithText("全书完结").assertIsDisplayed()
        compose.onNodeWithText("《测试书》").assertIsDisplayed()
        compose.onNodeWithText("共 3 章", substring = true).assertIsDisplayed()
        // Waits for completedAt to be stored before closing, because the reopened reader reads it
        // back.
        compose.waitUntil(5_000) { stored(id)?.completedAt != null }
        compose.onNodeWithText("好的").performClick()
        first.close()

        // Reopening a completed book shows the summary again without any action.
        open(id)
        waitText("全书完结")
        // The one minute is the 60_000 ms of reading time that saveProgress stored.
        compose.onNodeWithText("累计阅读 1 分钟").assertIsDisplayed()
    }

    @Test
    fun selectSentenceAnnotateListAndDeleteSome() {
        val id = importTxt()
        useSettings(ReaderSettings(readingMode = ReadingMode.SCROLL))
        // A pre-existing annotation in chapter index 2, covering characters 0 to 4 of the first
        // paragraph; it must survive the deletion below.
        runBlocking { annotations.addAnnotation(Annotation("kept", id, 2, 0, 0, 0, 4, "故事到这", "留着", 1L)) }
        open(id)
        waitText("山路很长")
        // A tap near the paragraph's start selects its first sentence
        compose.onNodeWithText("山路很长。他走了很久。").performTouchInput { click(Offset(centerX / 4, centerY)) }
        compose.onNodeWithText("批注").performClick()
        compose.onNodeWithText("添加批注").assertIsDisplayed()
        compose.onNodeWithText("笔记").performTextInput("开篇")
        compose.onNodeWithText("保存批注").performClick()
        // Two entries in the repository mean the new note has been saved alongside kept.
        compose.waitUntil(5_000) { runBlocking { annotations.getAnnotations(id).first() }.size == 2 }
        val added = runBlocking { annotations.getAnnotations(id).first() }.first { it.id != "kept" }
        // endChar is exclusive: 山路很长。 is five characters, so it runs from 0 to 5.
        assertEquals(listOf(0, 0, 0, 5, "山路很长。", "开篇"),
            listOf(added.chapterIndex, added.startPara, added.startChar, added.endChar, added.text, added.note))

        compose.onNodeWithContentDescription("书签").performClick()
        compose.onNodeWithText("批注（2）").assertIsDisplayed()
        compose.onNodeWithText("开篇").assertIsDisplayed()
        // The first checkbox has to belong to the new annotation, as the closing check that only
        // kept remains requires.
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.onNodeWithText("删除所选").performClick()
        waitText("批注（1）")
        assertEquals(listOf("kept"), runBlocking { annotations.getAnnotations(id).first() }.map { it.id })
    }

    @Test
    fun findAndReplaceAcrossBookIsSavedAndShownOnNextOpen() {
        val id = importTxt()
        val first = open(id)
        waitText("山路很长")
        compose.onNodeWithContentDescription("替换规则").performClick()
        compose.onNodeWithText("查找").performTextInput("桥头")
        compose.onNodeWithText("替换为").performTextInput("渡口")
        compose.onNodeWithText("替换并保存").performClick()
        // All 40 occurrences are in chapter two, and the edited book is written out.
        waitText("已替换 40 处并保存")
        first.close()

        // The edited copy is loaded separately from the imported content; the !! fails the test if
        // none was written.
        val edited = runBlocking { fileStorage.loadEditedBookContent(id) }.getOrThrow()!!
        assertTrue(edited.chapters[1].content.contains("渡口等候") && !edited.chapters[1].content.contains("桥头"))
        // Reopening on chapter index 1 shows that the reader uses the edited copy.
        saveProgress(id, chapter = 1)
        open(id)
        waitText("他仍在渡口等候")
    }

    @Test
    fun replaceWithNoMatchShowsErrorAndSavesNothing() {
        val id = importTxt()
        open(id)
        waitText("山路很长")
        compose.onNodeWithContentDescription("替换规则").performClick()
        compose.onNodeWithText("查找").performTextInput("不存在的词")
        compose.onNodeWithText("替换并保存").performClick()
        waitText("未找到「不存在的词」")
        // A successful load that returns null means no edited copy was written.
        assertNull(runBlocking { fileStorage.loadEditedBookContent(id) }.getOrThrow())
    }

    @Test
    fun speakerSpansReattributeReadAloudAndPlayCachedSpan() {
        useStandIn()
        var played = 0
        // Each data source the player receives counts as one playback of 300 ms after a 10 ms
        // preparation. Playback therefore ends on its own as until advances the clock.
        ShadowMediaPlayer.setMediaInfoProvider { played++; ShadowMediaPlayer.MediaInfo(300, 10) }
        // The first chapter becomes two lines of dialogue for re-segmentation to split by speaker.
        val id = importTxt("林冲推开庙门，说道：“今夜风雪好大。”\n老军答道：“客官快进来烤烤火吧。”")
        open(id)
        waitText("林冲推开庙门")
        compose.onNodeWithContentDescription("说话人").performClick()
        // Before re-segmenting, the chapter has no speaker data.
        compose.onNodeWithText("本章还没有说话人分段数据", substring = true).assertIsDisplayed()
        compose.onNodeWithText("重新分段").performClick()
        // Re-segmentation calls the server set by useStandIn, so this waits, with the looper clock
        // running, until the voice legend appears.
        until { shown("青=女声") }
        compose.onNodeWithText("关闭").performClick()

        // Reading aloud pauses and resumes, and goes on into the next chapter when a chapter is finished
        compose.onNodeWithText("开始朗读").performClick()
        until { tts.mediaPlayer?.isPlaying == true }
        compose.onNodeWithText("暂停").performClick()
        // Pausing is checked on the controller's state and on its player, not only on the button.
        assertEquals(TTSState.Paused, tts.state.value)
        assertTrue(tts.mediaPlayer?.isPlaying != true)
        compose.onNodeWithText("继续").performClick()
        until { tts.mediaPlayer?.isPlaying == true }
        // Reading carries on into the second chapter by itself, and the stop button is still there
        // while it reads.
        until { shown("这是第1段") && shown("停止朗读") }
        compose.onNodeWithText("停止朗读").performClick()
        assertTrue(played >= 3)

        // Back in the first chapter its spans now have audio, and one plays on a tap
        compose.onNodeWithText("上一章").performClick()
        waitText("林冲推开庙门")
        compose.onNodeWithContentDescription("说话人").performClick()
        // Spans that now have cached audio each show a 播放 button.
        until { compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("播放")).fetchSemanticsNodes().isNotEmpty() }
        val before = played
        compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("播放"))[0].performClick()
        // A tap plays cached audio through a new data source, which the counter sees.
        until { played > before }
    }

    @Test
    fun readAloudWithEdgeTtsPlaysTheChaptersSentences() {
        val cfg = runBlocking {
            // Reading the config back after saving gives exactly the values the reader uses, so
            // the synthesis below matches them.
            settings.saveTTSConfig(TTSConfig(provider = TTSProvider.EDGE_TTS, voice = "zh-CN-YunxiNeural", speed = 1.5f)).getOrThrow()
            settings.getTTSConfig().getOrThrow()
        }
        val played = mutableListOf<DataSource>()
        // Records data sources in playback order, so the first two can be compared with the
        // expected cache files.
        ShadowMediaPlayer.setMediaInfoProvider { played += it; ShadowMediaPlayer.MediaInfo(300, 10) }
        open(importTxt())
        waitText("山路很长")
        compose.onNodeWithText("开始朗读").performClick()
        until { played.size >= 2 }
        compose.onNodeWithText("停止朗读").performClick()

        // Each sentence was spoken by the Edge service in the chosen voice and speed, and played from the cache.
        val cache = TTSCacheStorage.persistentRoot(context)
        // Synthesizes each sentence again and looks for the one cache file with the same bytes;
        // single fails if none or several match.
        val expected = listOf("山路很长。", "他走了很久。").map { sentence ->
            val audio = runBlocking { ttsService.synthesize(sentence, cfg) }.getOrThrow()
            DataSource.toDataSource(cache.walk().single { it.isFile && it.readBytes().contentEquals(audio) }.absolutePath)
        }
        // The first two playbacks must be these two sentences, in order, both played from cache
        // files.
        assertEquals(expected, played.take(2))
    }

    @Test
    fun sceneImageForSelectedPassagePopsUpWhenReady() {
        useStandIn()
        val id = importTxt()
        useSettings(ReaderSettings(readingMode = ReadingMode.SCROLL))
        open(id)
        waitText("山路很长")
        compose.onNodeWithText("山路很长。他走了很久。").performTouchInput { click(Offset(centerX / 4, centerY)) }
        compose.onNodeWithText("场景图").performClick()
        // The toast appears at once, before the image is ready.
        assertEquals("开始生成场景图", ShadowToast.getTextOfLatestToast())
        // Generation goes through the server set by useStandIn, so the wait keeps the looper clock
        // running.
        until { shown("场景插图") }
        compose.onNodeWithContentDescription("场景插图").assertIsDisplayed()
        // The popup shows the selected sentence as its exact text.
        compose.onNodeWithText("山路很长。", substring = false).assertIsDisplayed()
    }

    @Test
    fun sceneImageErrorIsShownAsToast() {
        useStandIn()
        // Saved after useStandIn, this replaces those AI settings with one LLM URL that the test
        // expects generation to fail on.
        runBlocking { settings.saveAIServiceSettings(AIServiceSettings(llmBaseUrl = "http://127.0.0.1:1/v1")).getOrThrow() }
        val id = importTxt()
        useSettings(ReaderSettings(readingMode = ReadingMode.SCROLL))
        open(id)
        waitText("山路很长")
        compose.onNodeWithText("山路很长。他走了很久。").performTouchInput { click(Offset(centerX / 4, centerY)) }
        compose.onNodeWithText("场景图").performClick()
        until { ShadowToast.getTextOfLatestToast()?.contains("失败") == true }
        // No popup appears after the failure.
        assertTrue(!shown("场景插图"))
    }

    @Test
    fun sceneImageOfTeenagersGetsNoAdultPrompt() {
        useStandIn()
        // Calls the use case directly with no activity. The passage describes sixteen-year-olds,
        // and the built prompt must not carry the 18+ tag.
        val scene = runBlocking { sceneImage.execute("", 0, "十六岁的少女和少年在床上亲吻。", "") }.getOrThrow()
        assertTrue(!scene.prompt.contains("age 18+"))
    }

    @Test
    fun aSpaceSeparatedParagraphSplitOverPagesRejoinsWithItsSpaces() {
        // 120 short sentences joined by single spaces, more than one 200×240 dp page holds at this
        // font size.
        val paragraph = (1..120).joinToString(" ") { "Step $it." }
        val density = Density(2f)
        val measurer = TextMeasurer(createFontFamilyResolver(context), density, LayoutDirection.Ltr)
        val result = TextPaginationHelper.calculatePages(
            listOf(paragraph), measurer, density, fontSize = 16, lineSpacing = 1.5f, availableWidth = 200.dp, availableHeight = 240.dp
        )
        assertTrue(result.pages.size > 1)
        // Rebuilding from paragraph 0 with the continuation flags must give back the original
        // string, including the spaces at the page cuts.
        assertEquals(paragraph, TextPaginationHelper.rebuildTextFrom(result.processedParagraphs, result.paragraphIsContinuation, 0))
    }
}
