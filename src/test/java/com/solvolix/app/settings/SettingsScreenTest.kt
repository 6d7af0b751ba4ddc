package com.solvolix.app.settings

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.solvolix.app.domain.model.AIServiceSettings
import com.solvolix.app.domain.model.AiProviderMode
import com.solvolix.app.domain.model.BackgroundColor
import com.solvolix.app.domain.model.ExternalLlmProfile
import com.solvolix.app.domain.model.ImageGenerationSettings
import com.solvolix.app.domain.model.ReaderFont
import com.solvolix.app.domain.model.ReaderSettings
import com.solvolix.app.domain.model.ReaderTextAlignment
import com.solvolix.app.domain.repository.SettingsRepository
import com.solvolix.app.domain.tts.TTSConfig
import com.solvolix.app.domain.tts.TTSProvider
import com.solvolix.app.testing.StandInNetworkModule
import com.solvolix.app.ui.settings.SettingsActivity
import dagger.hilt.android.testing.HiltAndroidRule
import dagger.hilt.android.testing.HiltAndroidTest
import dagger.hilt.android.testing.HiltTestApplication
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import javax.inject.Inject
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

@HiltAndroidTest
@RunWith(RobolectricTestRunner::class)
@Config(application = HiltTestApplication::class, qualifiers = "w480dp-h1600dp")
class SettingsScreenTest {

    @get:Rule(order = 0)
    val hilt = HiltAndroidRule(this)

    /** Settings live in one DataStore for the whole JVM: start each test from the defaults. */
    @get:Rule(order = 1)
    val defaults = object : ExternalResource() {
        override fun before() {
            // Rule order matters here. Hilt (order 0) must be set up before this inject call. The
            // defaults are then saved before the compose rule (order 2) launches the activity, so
            // the screen loads the reset values. getOrThrow fails the test if any save reports a
            // failure.
            hilt.inject()
            runBlocking {
                settingsRepository.saveReaderSettings(ReaderSettings()).getOrThrow()
                settingsRepository.saveAIServiceSettings(AIServiceSettings()).getOrThrow()
                settingsRepository.saveImageGenerationSettings(ImageGenerationSettings()).getOrThrow()
                settingsRepository.saveTTSConfig(TTSConfig()).getOrThrow()
            }
        }
    }

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<SettingsActivity>()

    @Inject lateinit var settingsRepository: SettingsRepository

    private val base get() = StandInNetworkModule.server.baseUrl()

    /**
     * Both helpers scroll to the node before acting. type replaces the whole field text, so an
     * empty value clears it, which the API Key step in the voice test relies on.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    private fun type(label: String, value: String) =
        compose.onNodeWithText(label).performScrollTo().performTextReplacement(value)

    /** Runs the main looper on (delays in view models included) until [done] holds. */
    private fun waitFor(what: String, done: () -> Boolean) {
        // Each of up to 300 rounds idles Compose and checks the condition. It then advances the
        // main looper by 500 ms of virtual time and sleeps 50 ms of real time. That allows 150 s
        // of looper time and at least 15 s of real sleep before the AssertionError.
        repeat(300) {
            compose.waitForIdle()
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(50)
        }
        throw AssertionError("timed out waiting for $what")
    }
    private fun waitForText(text: String) =
        waitFor(text) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun waitForToast(prefix: String) =
        waitFor("toast $prefix") { ShadowToast.getTextOfLatestToast()?.startsWith(prefix) == true }

    @Test
    fun readingLayoutIsSavedAndReadBack() {
        click("楷体")
        click("左对齐")
        compose.onNodeWithContentDescription("羊皮纸").performScrollTo().performClick()
        // The check below expects keepScreenOn to be false after this single click on the defaults
        // saved by the rule.
        compose.onNodeWithContentDescription("阅读时保持屏幕常亮").performScrollTo().performClick()
        // The slider is set to 20 through its SetProgress semantics action, and the label checked
        // at the end then shows 20.
        compose.onNodeWithContentDescription("字号").performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(20f) }
        // Saving is asynchronous, so the repository is polled until all five fields match, rather
        // than read once.
        waitFor("reader settings saved") {
            runBlocking { settingsRepository.getReaderSettings().getOrThrow() }.let {
                it.fontFamily == ReaderFont.KAI && it.textAlignment == ReaderTextAlignment.START &&
                    it.backgroundColor == BackgroundColor.SEPIA && !it.keepScreenOn && it.fontSize == 20
            }
        }
        compose.onNodeWithText("字号：20").assertExists()
    }

    @Test
    fun llmServiceTestShowsTheReply() {
        click("大模型")
        type("LLM 服务地址", base)
        type("测试提示词", "用一句话回复：你好")
        click("测试 LLM")
        waitForText("回复：你好！这里是本地替身服务")
        compose.onNodeWithText("LLM 连接成功").assertExists()
        // After the test call, base is expected as the stored llmBaseUrl even though no save
        // button was clicked.
        assertEquals(base, runBlocking { settingsRepository.getAIServiceSettings().getOrThrow() }.llmBaseUrl)
    }

    @Test
    fun imageServiceTestShowsTheImageAndHomeModeStatus() {
        click("生图")
        type("生图服务地址", base)
        click("刷新")
        waitForText("本机模式：本机生图在线")
        type("测试提示词", "a red apple on a wooden table")
        click("测试生图")
        waitForText("生图成功")
        compose.onNodeWithContentDescription("测试图片").assertExists()
        // The newest file in cacheDir/image_test by lastModified is taken as the test image, so
        // older files there are ignored. listFiles()!! fails the test if the folder is absent.
        val png = File(compose.activity.cacheDir, "image_test").listFiles()!!.maxBy { it.lastModified() }
        // pngSize reads the size from the PNG header, and the image is expected to be 512 wide and
        // 768 tall.
        assertEquals(512 to 768, pngSize(png))
    }

    @Test
    fun voiceSettingsTestPlaysAudioAndInvalidConfigIsRefused() {
        val played = CopyOnWriteArrayList<String>()
        // Every data source the shadow MediaPlayer receives is recorded and reported as 1000 ms
        // long, so played stays empty until audio is handed to the player.
        ShadowMediaPlayer.setMediaInfoProvider { played += it.toString(); ShadowMediaPlayer.MediaInfo(1000, 0) }
        click("语音")
        type("TTS 服务地址", base)
        click("温暖大叔 (Uncle)")
        compose.onNodeWithContentDescription("逐角色朗读（旁白与角色分开配音）").performScrollTo().performClick()
        click("测试语音")
        waitForText("配置测试成功，已保存")
        // The success text alone is not enough: the synthesized file must also reach the player.
        waitFor("the synthesized file handed to the player") { played.isNotEmpty() }
        runBlocking { settingsRepository.getTTSConfig().getOrThrow() }.let {
            assertEquals(TTSProvider.FASTER_QWEN, it.provider)
            assertEquals("uncle", it.voice)
            assertEquals(base, it.qwenServiceUrl)
            assertTrue(it.perCharacterNarration)
        }

        click("阿里云百炼 Qwen")
        // With the key cleared, saving DashScope Qwen is refused with a toast, and the stored
        // provider stays FASTER_QWEN.
        type("API Key", "")
        click("保存配置")
        waitForToast("配置无效")
        assertEquals(TTSProvider.FASTER_QWEN, runBlocking { settingsRepository.getTTSConfig().getOrThrow() }.provider)
        // With its key DashScope Qwen saves and keeps per-character narration, as the screen shows it.
        type("API Key", "sk-test")
        click("保存配置")
        waitFor("DashScope saved") { runBlocking { settingsRepository.getTTSConfig().getOrThrow() }.provider == TTSProvider.DASHSCOPE_QWEN }
        assertTrue(runBlocking { settingsRepository.getTTSConfig().getOrThrow() }.perCharacterNarration)
    }

    @Test
    fun appTabChecksForUpdates() {
        val apk = File(compose.activity.cacheDir, "old.apk").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        StandInNetworkModule.server.setUpdate(80, "1.5.0", apk.toPath())
        try {
            click("应用")
            click("检查更新")
            waitForText("已经是最新版本")
        } finally {
            StandInNetworkModule.server.setUpdate(0, null, null)
        }
    }

    @Test
    fun saveAndTestStatusesShowAsToasts() {
        click("大模型")
        click("保存")
        waitForToast("保存成功")
        type("LLM 服务地址", base)
        type("API Key", "bad")
        click("测试 LLM")
        waitForToast("LLM 测试失败：401")
        compose.onNodeWithText("LLM 测试失败", substring = true).assertExists()
    }

    @Test
    fun externalServicesUseTheSelectedProfileAndGptImageSizes() {
        click("大模型")
        // Choosing the OpenAI-compatible mode and the custom profile routes the typed address to
        // llmExtBaseUrl. The assertions below check that it does not also land in llmQwenBaseUrl.
        click("OpenAI 兼容")
        click("自定义")
        type("服务地址", base)
        type("模型", "custom-model")
        click("测试 LLM")
        waitForText("回复：你好！这里是本地替身服务")
        runBlocking { settingsRepository.getAIServiceSettings().getOrThrow() }.let {
            assertEquals(AiProviderMode.OPENAI_COMPAT, it.llmProvider)
            assertEquals(ExternalLlmProfile.CUSTOM, it.llmExternalProfile)
            assertEquals(base, it.llmExtBaseUrl)
            assertFalse(it.llmQwenBaseUrl == base)
        }

        // gpt-image models only take three sizes: 1536x1024 is sent as landscape.
        click("生图")
        click("OpenAI 兼容")
        type("外部生图服务地址", base)
        type("模型", "gpt-image-1")
        click("横图 1536×1024")
        click("测试生图")
        waitForText("生图成功")
        val png = File(compose.activity.cacheDir, "image_test").listFiles()!!.maxBy { it.lastModified() }
        assertEquals(1536 to 1024, pngSize(png))
    }

    /**
     * A PNG starts with an 8-byte signature, followed by the IHDR chunk's 4-byte length and 4-byte
     * type. Width and height therefore sit as big-endian 32-bit values at offsets 16 and 20. For
     * example, bytes 00 00 06 00 fold to 0, 0, 6, then 6 shl 8 = 1536.
     */
    private fun pngSize(file: File): Pair<Int, Int> {
        val b = file.readBytes()
        // and 0xFF maps each signed byte to 0..255 before shifting, so bytes above 127 do not
        // sign-extend into the result.
        fun int(at: Int) = (0..3).fold(0) { acc, i -> (acc shl 8) or (b[at + i].toInt() and 0xFF) }
        return int(16) to int(20)
    }
}
