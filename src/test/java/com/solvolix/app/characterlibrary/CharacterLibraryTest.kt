package com.solvolix.app.characterlibrary

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import com.solvolix.app.domain.tts.TTSConfig
import com.solvolix.app.domain.tts.TTSProvider
import com.solvolix.app.service.AnalysisService
import com.solvolix.app.service.AnalyzeStatus
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import android.content.Context
import android.os.Looper
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.solvolix.app.data.local.dao.BookDao
import com.solvolix.app.data.local.dao.CharacterDao
import com.solvolix.app.data.local.dao.CharacterImageDao
import com.solvolix.app.data.local.entity.BookEntity
import com.solvolix.app.data.mapper.toEntity
import com.solvolix.app.data.storage.FileStorage
import com.solvolix.app.domain.model.AIServiceSettings
import com.solvolix.app.domain.model.AiProviderMode
import com.solvolix.app.domain.model.Character
import com.solvolix.app.domain.model.CharacterAppearance
import com.solvolix.app.domain.model.CharacterImage
import com.solvolix.app.domain.model.ExternalLlmProfile
import com.solvolix.app.domain.repository.BookRepository
import com.solvolix.app.domain.repository.CharacterRepository
import com.solvolix.app.domain.repository.SettingsRepository
import com.solvolix.app.testing.StandInNetworkModule
import com.solvolix.app.ui.characterlibrary.CharacterLibraryActivity
import com.solvolix.app.ui.characterlibrary.CharacterLibraryViewModel
import com.solvolix.app.ui.library.LibraryActivity
import dagger.hilt.android.testing.HiltAndroidRule
import dagger.hilt.android.testing.HiltAndroidTest
import dagger.hilt.android.testing.HiltTestApplication
import java.io.File
import java.time.Duration
import java.util.Base64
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

@HiltAndroidTest
@RunWith(RobolectricTestRunner::class)
@Config(application = HiltTestApplication::class, qualifiers = "w480dp-h3000dp")
class CharacterLibraryTest {

    @get:Rule(order = 0)
    val hilt = HiltAndroidRule(this)

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Inject lateinit var bookDao: BookDao
    @Inject lateinit var characterDao: CharacterDao
    @Inject lateinit var imageDao: CharacterImageDao
    @Inject lateinit var settings: SettingsRepository
    @Inject lateinit var books: BookRepository
    @Inject lateinit var characters: CharacterRepository
    @Inject lateinit var fileStorage: FileStorage

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val base get() = StandInNetworkModule.server.baseUrl()

    @Before
    fun setUp() {
        hilt.inject()
        ShadowStatFs.registerStats(context.filesDir, 100_000, 100_000, 100_000)
        val file = File(context.filesDir, "b1.txt").apply { writeText(STORY) }
        runBlocking {
            bookDao.insertBook(BookEntity("b1", "雪夜山神庙", null, null, file.path, "TXT", 1L, null))
            settings.saveAIServiceSettings(AIServiceSettings(llmBaseUrl = "$base/v1", imageBaseUrl = base, ttsBaseUrl = base))
        }
    }

    private fun open(bookId: String = "b1"): ActivityScenario<CharacterLibraryActivity> = ActivityScenario.launch(
        Intent(context, CharacterLibraryActivity::class.java).putExtra("BOOK_ID", bookId).putExtra("BOOK_TITLE", "雪夜山神庙")
    )

    private fun ActivityScenario<CharacterLibraryActivity>.vm(): CharacterLibraryViewModel {
        lateinit var vm: CharacterLibraryViewModel
        onActivity { vm = ViewModelProvider(it)[CharacterLibraryViewModel::class.java] }
        return vm
    }

    /** Waits for [condition], running the main looper between checks (the view model resumes there). */
    private fun until(timeoutMs: Long, condition: () -> Boolean) = compose.waitUntil(timeoutMs) { compose.waitForIdle(); condition() }

    private fun waitForText(text: String, timeoutMs: Long = 30_000) =
        until(timeoutMs) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun stored() = runBlocking { characters.charactersFlow("b1").first() }

    private fun character(id: String, name: String) = Character(
        id = id, bookId = "b1", name = name, role = "配角", appearance = CharacterAppearance(face = "男，约三十岁"),
        personality = listOf("沉稳"), visualAnchor = "", createdAt = 1L
    )

    @Test
    fun opensTheLibrary() {
        val png = File(context.filesDir, "p.png").apply { writeBytes(Base64.getDecoder().decode(PNG)) }
        runBlocking {
            characterDao.insertCharacters(listOf(character("c1", "林冲").toEntity()))
            imageDao.insertImage(CharacterImage("i1", "c1", "b1", "少年", "客栈", png.path, "p", 1, 1L).toEntity())
            books.setBookIntro("b1", "林冲雪夜避风山神庙。", "风雪与复仇")
            File(fileStorage.bookCoverCandidatesDir("b1"), "cover1.png").writeBytes(png.readBytes())
        }
        ActivityScenario.launch(LibraryActivity::class.java).use { shelf ->
            compose.onNodeWithContentDescription("更多操作").performClick()
            compose.onNodeWithText("角色库").performClick()
            lateinit var started: Intent
            shelf.onActivity { started = shadowOf(it).nextStartedActivity }
            assertEquals(CharacterLibraryActivity::class.java.name, started.component?.className)
            assertEquals("b1" to "雪夜山神庙", started.getStringExtra("BOOK_ID") to started.getStringExtra("BOOK_TITLE"))
        }
        open().use {
            compose.onNodeWithText("林冲").assertIsDisplayed()
            compose.onAllNodesWithContentDescription("少年").assertCountAtLeast(1)
            compose.onNodeWithText("林冲雪夜避风山神庙。").assertIsDisplayed()
            compose.onNodeWithText("选择封面（1）").assertIsDisplayed()
        }
    }

    @Test
    fun analyzesCharacters_throughTheHomeServerJobApi() {
        runBlocking { characterDao.insertCharacters(listOf(character("old", "旧角色").toEntity())) }
        open().use { scenario ->
            compose.onNodeWithText("旧角色").assertIsDisplayed()
            scenario.vm().analyze()
            waitForText("分析完成")
            val names = stored().map { it.name }
            assertTrue(names.toString(), names.containsAll(listOf("林冲", "鲁智深")))
            assertTrue("旧角色" !in names)
            compose.onNodeWithText("林冲").assertIsDisplayed()
        }
    }

    @Test
    fun analyzesCharacters_oneByOneWhenAsyncJobsAreOff() {
        runBlocking { settings.saveAIServiceSettings(AIServiceSettings(llmBaseUrl = base, llmAsyncJobs = false, imageBaseUrl = base)) }
        open().use { scenario ->
            scenario.vm().analyze()
            waitForText("分析完成")
            assertEquals(4, stored().size)
        }
    }

    @Test
    fun analyzesCharacters_inOpenAiCompatibleMode_andBackfillsWhenTooFewComeBack() {
        runBlocking {
            settings.saveAIServiceSettings(AIServiceSettings(
                llmProvider = AiProviderMode.OPENAI_COMPAT, llmExternalProfile = ExternalLlmProfile.CUSTOM,
                llmExtBaseUrl = "$base/v1", llmExtModel = "m", llmExtApiKey = "k", imageBaseUrl = base
            ))
        }
        open().use { scenario ->
            val vm = scenario.vm()
            vm.setMaxCharacters(8)
            vm.analyze()
            waitForText("分析完成")
            assertEquals(setOf("林冲", "鲁智深", "陆谦", "富安"), stored().map { it.name }.toSet())
            // Four names in the book, eight asked: the backfill rounds ran and found nobody new.
            assertTrue(vm.analyzeLog.value.toString(), vm.analyzeLog.value.any { it.startsWith("角色数量不足（4/8）") })
        }
    }

    @Test
    fun generatesEverythingInOneClick() {
        open().use { scenario ->
            scenario.vm().setImagesPerChar(1)
            compose.onNodeWithText("一键生成角色库").performClick()
            waitForText("分析完成", 60_000)
            val chars = stored()
            assertEquals(4, chars.size)
            assertTrue(chars.all { it.voice.isNotBlank() })
            val images = runBlocking { characters.characterImagesFlow("b1").first() }
            assertEquals(chars.map { it.id }.toSet(), images.map { it.characterId }.toSet())
            assertTrue(images.all { File(it.filePath).length() > 0 })
        }
    }

    @Test
    fun initializesTheBook_thenPicksAndRegeneratesCovers() {
        open().use { scenario ->
            val vm = scenario.vm()
            vm.setImagesPerChar(1)
            compose.onNodeWithText("开始初始化").performClick()
            waitForText("✓ 书籍初始化", 60_000)
            val book = runBlocking { bookDao.getBook("b1")!! }
            assertTrue(book.summary.isNotBlank())
            compose.onNodeWithText(book.summary).assertExists()
            assertEquals(4, runBlocking { fileStorage.listBookCoverCandidates("b1") }.size)
            assertEquals(4, stored().size)
            compose.onNodeWithText("选择封面").assertIsDisplayed()
            compose.onAllNodesWithContentDescription("候选封面 1")[0].performClick()
            until(10_000) { runBlocking { bookDao.getBook("b1")?.coverPath } != null }
            assertTrue(File(runBlocking { bookDao.getBook("b1")!!.coverPath!! }).exists())
            compose.onNodeWithText("选择封面").assertDoesNotExist()

            vm.regenerateCover()
            waitForText("✓ 书籍初始化：已完成：候选封面", 60_000)
        }
    }

    @Test
    fun generatesPortraitsForOneCharacter_andShowsOneFullSize() {
        runBlocking { characterDao.insertCharacters(listOf(character("c1", "林冲").toEntity())) }
        open().use { scenario ->
            scenario.vm().setImagesPerChar(2)
            compose.onNodeWithText("生成立绘").performClick()
            waitForText("重新生成立绘", 60_000)
            val images = runBlocking { characters.characterImagesFlow("b1").first() }
            assertEquals(2, images.size)
            compose.onAllNodesWithContentDescription(images[0].period.ifBlank { images[0].scene })[0].performClick()
            compose.onNodeWithContentDescription("立绘大图").assertIsDisplayed()
            compose.onNodeWithText("关闭").performClick()
            compose.onNodeWithContentDescription("立绘大图").assertDoesNotExist()
        }
    }

    @Test
    fun generatesEditsSavesRerollsAndPreviewsVoices() {
        runBlocking {
            characterDao.insertCharacters(listOf(character("c1", "林冲").toEntity()))
            settings.saveTTSConfig(TTSConfig(provider = TTSProvider.FASTER_QWEN, qwenServiceUrl = base))
        }
        val preview = File(context.cacheDir, "voice_preview.wav")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(preview.absolutePath), ShadowMediaPlayer.MediaInfo(500, 0))
        open().use { scenario ->
            val vm = scenario.vm()
            compose.onNodeWithText("AI 生成音色").performClick()
            until(30_000) { stored()[0].voice.isNotBlank() && vm.running.value == null }
            compose.onNodeWithText("音色描述").performTextReplacement("低沉男声，语速缓慢")
            compose.onNodeWithText("保存").performClick()
            until(10_000) { stored()[0].voice == "低沉男声，语速缓慢" }
            compose.onNodeWithText("换种子").performClick()
            until(10_000) { stored()[0].voiceSeed > 0 }
            // The new seed is previewed at once: the home TTS speaks the sample into the preview file.
            until(30_000) { preview.length() > 44 }
            // A character preview asked for while the narrator's plays does not cut it off: both end.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(preview.absolutePath), ShadowMediaPlayer.MediaInfo(5_000, 0))
            val previewsDone = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); vm.previewingId.value == null && !vm.narratorPreviewing.value }
            until(30_000) { previewsDone() }
            vm.previewNarrator()
            vm.previewVoice("c1")
            until(30_000) { previewsDone() }
            compose.onNode(isToggleable() and hasAnySibling(hasText("旁白按角色朗读"))).performClick()
            until(10_000) { runBlocking { settings.getTTSConfig().getOrThrow().perCharacterNarration } }
        }
    }

    @Test
    fun attributesTheWholeBook_andPregeneratesAndRegeneratesItsVoices() {
        runBlocking {
            characterDao.insertCharacters(listOf(
                character("c1", "林冲").copy(voice = "青年男声", voiceSeed = 11),
                character("c2", "鲁智深").copy(voice = "粗豪男声", voiceSeed = 12)
            ).map { it.toEntity() })
            settings.saveTTSConfig(TTSConfig(provider = TTSProvider.FASTER_QWEN, qwenServiceUrl = base))
        }
        open().use { scenario ->
            compose.onNodeWithText("全本预划分角色").performClick()
            waitForText("✓ 全本预划分角色", 60_000)
            val spans = runBlocking { characters.getChapterAttribution("b1", 0) }
            assertTrue(spans.orEmpty().any { it.speaker == "林冲" })
            compose.onNodeWithText("全本预生成语音").performClick()
            waitForText("✓ 全本预生成语音：全本预生成完成：完整生成 2 章", 120_000)
            val segments = File(context.filesDir, "tts_audio").walk().filter { it.isFile }.toList()
            assertTrue(segments.isNotEmpty())
            val firstRun = segments.maxOf { it.lastModified() }
            Thread.sleep(1_100)
            compose.onNodeWithText("清空并重新生成语音").performClick()
            until(120_000) {
                val now = File(context.filesDir, "tts_audio").walk().filter { it.isFile }.toList()
                now.size >= segments.size && now.all { it.lastModified() > firstRun } && scenario.vm().running.value == null
            }
        }
    }

    @Test
    fun queueShowsPendingAndRunning_cancelsBoth_andKeepsTheServiceNotification() {
        open().use { scenario ->
            val vm = scenario.vm()
            vm.generateAll()
            vm.pregenVoiceBook()
            vm.attributeBook()
            vm.attributeBook()
            assertEquals("「全本预划分角色《雪夜山神庙》」已在队列中，无需重复点击", vm.toast.value ?: ShadowToast.getTextOfLatestToast())
            waitForText("正在运行：一键生成《雪夜山神庙》角色库")
            compose.onNodeWithText("排队中：全本预生成语音 · 雪夜山神庙").assertIsDisplayed()
            compose.onAllNodesWithText("取消")[0].performClick()
            compose.onNodeWithText("排队中：全本预生成语音 · 雪夜山神庙").assertDoesNotExist()
            assertEquals(AnalysisService::class.java.name, shadowOf(context as Application).nextStartedService.component?.className)
            val service = Robolectric.buildService(AnalysisService::class.java).create().get()
            shadowOf(Looper.getMainLooper()).idle()
            val nm = context.getSystemService(NotificationManager::class.java)
            assertTrue(shadowOf(nm).allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "角色库任务" })
            compose.onNodeWithText("停止").performClick()
            waitForText("正在运行：全本预划分角色")
            // A stopped job is paused, neither done nor failed.
            assertEquals(AnalyzeStatus.Idle, vm.analyzeStatus.value)
            service.onDestroy()
        }
    }

    @Test
    fun analysisErrorsAreShown_andTheCharactersStay() {
        runBlocking {
            characterDao.insertCharacters(listOf(character("old", "旧角色").toEntity()))
            settings.saveAIServiceSettings(AIServiceSettings(llmBaseUrl = "$base/v1", llmApiKey = "bad", imageBaseUrl = base))
        }
        open().use { scenario ->
            scenario.vm().analyze()
            waitForText("✗ 分析失败：LLM 角色库构建失败")
            assertEquals(listOf("旧角色"), stored().map { it.name })
        }
        // A book under 100 characters is refused before any LLM call.
        val short = File(context.filesDir, "b2.txt").apply { writeText("林冲说：“走。”") }
        runBlocking { bookDao.insertBook(BookEntity("b2", "短篇", null, null, short.path, "TXT", 1L, null)) }
        open("b2").use { scenario ->
            scenario.vm().analyze()
            waitForText("✗ 分析失败：提取到的文本太短，无法分析角色。")
        }
    }

    @Test
    fun bookInitializationRefusesAnEmptyChoice_andPortraitsWithoutCharacters() {
        open().use { scenario ->
            // 全书分析, 候选封面, 角色立绘: the first three toggles of the screen.
            val choices = compose.onAllNodes(isToggleable())
            (0..2).forEach { choices[it].performClick() }
            compose.onNodeWithText("开始初始化").performClick()
            compose.waitForIdle()
            assertEquals("请至少选择一项初始化内容", ShadowToast.getTextOfLatestToast())
            choices[2].performClick()
            compose.onNodeWithText("开始初始化").performClick()
            waitForText("✗ 书籍初始化失败：本书还没有角色库")
            assertTrue(runBlocking { fileStorage.listBookCoverCandidates("b1") }.isEmpty())
        }
    }

    @Test
    fun showsTheHomeServerModeStatus() {
        open().use { waitForText("本机 AI 服务状态：本机生图在线") }
    }

    @Test
    fun withoutABookIdTheLibraryCloses() {
        ActivityScenario.launch<CharacterLibraryActivity>(Intent(context, CharacterLibraryActivity::class.java)).use {
            assertEquals("书籍 ID 无效", ShadowToast.getTextOfLatestToast())
            assertEquals(Lifecycle.State.DESTROYED, it.state)
        }
    }

    private fun androidx.compose.ui.test.SemanticsNodeInteractionCollection.assertCountAtLeast(n: Int) =
        assertTrue(fetchSemanticsNodes().size >= n)

    private companion object {
        const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="
        val STORY = """
第一章 风雪山神庙

那一夜大雪纷飞。林冲说：“这雪下得好紧。”鲁智深道：“兄弟，前面有座山神庙，且去避一避。”林冲看着远处的火光，心中暗暗吃惊。
陆谦低声道：“这回林冲必死无疑。”富安笑着说：“烧了草料场，看他如何交代。”林冲听得真切，提枪推开庙门。
鲁智深站在风雪里，大声道：“洒家早看出这厮不怀好意！”林冲说：“今日不杀此贼，誓不为人。”陆谦转身便逃，富安跌倒在雪中。

第二章 夜奔

林冲说：“师兄，此地不可久留。”鲁智深道：“洒家送你一程。”两人踏着积雪向梁山走去，身后的火光渐渐远了。
""".trim()
    }
}
