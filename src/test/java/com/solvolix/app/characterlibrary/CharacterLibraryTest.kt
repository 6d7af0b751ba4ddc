package com.solvolix.app.characterlibrary

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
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
import dagger.hilt.android.testing.HiltAndroidRule
import dagger.hilt.android.testing.HiltAndroidTest
import dagger.hilt.android.testing.HiltTestApplication
import java.io.File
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
        val file = File(context.filesDir, "b1.txt").apply { writeText(STORY) }
        runBlocking {
            bookDao.insertBook(BookEntity("b1", "雪夜山神庙", null, null, file.path, "TXT", 1L, null))
            settings.saveAIServiceSettings(AIServiceSettings(llmBaseUrl = "$base/v1", imageBaseUrl = base, ttsBaseUrl = base))
        }
    }

    private fun open(): ActivityScenario<CharacterLibraryActivity> = ActivityScenario.launch(
        Intent(context, CharacterLibraryActivity::class.java).putExtra("BOOK_ID", "b1").putExtra("BOOK_TITLE", "雪夜山神庙")
    )

    private fun ActivityScenario<CharacterLibraryActivity>.vm(): CharacterLibraryViewModel {
        lateinit var vm: CharacterLibraryViewModel
        onActivity { vm = ViewModelProvider(it)[CharacterLibraryViewModel::class.java] }
        return vm
    }

    private fun waitForText(text: String, timeoutMs: Long = 30_000) =
        compose.waitUntil(timeoutMs) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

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
