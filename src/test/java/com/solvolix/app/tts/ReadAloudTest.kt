package com.solvolix.app.tts

import android.app.Application
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.solvolix.app.domain.model.AIServiceSettings
import com.solvolix.app.domain.model.SpeakerSpan
import com.solvolix.app.domain.repository.SettingsRepository
import com.solvolix.app.domain.tts.TTSCacheStorage
import com.solvolix.app.domain.tts.TTSConfig
import com.solvolix.app.domain.tts.TTSController
import com.solvolix.app.domain.tts.TTSException
import com.solvolix.app.domain.tts.TTSProvider
import com.solvolix.app.domain.tts.TTSService
import com.solvolix.app.domain.tts.TTSState
import com.solvolix.app.service.TTSPlaybackService
import com.solvolix.app.testing.StandInNetworkModule
import dagger.hilt.android.testing.HiltAndroidRule
import dagger.hilt.android.testing.HiltAndroidTest
import dagger.hilt.android.testing.HiltTestApplication
import java.io.File
import java.time.Duration
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@HiltAndroidTest
@RunWith(RobolectricTestRunner::class)
@Config(application = HiltTestApplication::class)
class ReadAloudTest {

    @get:Rule(order = 0)
    val hilt = HiltAndroidRule(this)

    @Inject lateinit var controller: TTSController
    @Inject lateinit var ttsService: TTSService
    @Inject lateinit var settings: SettingsRepository

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val baseUrl get() = StandInNetworkModule.server.baseUrl()
    /**
     * This is a getter, so it resolves the persistent cache root for the application context on
     * each use.
     */
    private val cacheRoot get() = TTSCacheStorage.persistentRoot(app)

    /** Data sources in the order the MediaPlayer was given them; each "plays" for 300 ms. */
    private val played = mutableListOf<DataSource>()
    /**
     * Each value emitted by completionEvents is one finished chapter. In these tests a stop or a
     * single-span playback adds none.
     */
    private val completions = mutableListOf<Long>()
    private val scope = MainScope()

    @Before
    fun setUp() {
        hilt.inject()
        // MediaInfo(300, 10) gives each source a 300 ms duration and a 10 ms preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            played += source
            ShadowMediaPlayer.MediaInfo(300, 10)
        }
        // Main.immediate starts the collector at once on the main thread, before any test starts
        // reading, so the first completion is not missed.
        scope.launch(Dispatchers.Main.immediate) { controller.completionEvents.collect { completions += it } }
    }

    @After
    fun tearDown() {
        // Stopping first ends playback and the player. Cancelling the scope then ends the
        // collectors launched in this class.
        controller.stop()
        scope.cancel()
    }

    @Test
    fun readsChapterAloudInOrderWithPauseResumeFocusAndNextChapter() {
        // The saved config is read back so that expected cache files are synthesized with exactly
        // the stored values.
        val cfg = saveConfig(TTSConfig(provider = TTSProvider.FASTER_QWEN, qwenServiceUrl = baseUrl))
        val chapter1 = "天色渐渐暗了。他推开木门！屋里没有人？"
        controller.startReading(chapter1)
        waitUntil { controller.mediaPlayer?.isPlaying == true }
        // The chapter splits after each of 。！？ into three segments. The whole Playing value,
        // including the first sentence and the count 3, is compared.
        assertEquals(3, controller.speechSegments.size)
        assertEquals(TTSState.Playing(0f, 0, 3, 0, "天色渐渐暗了。"), controller.state.value)

        controller.pause()
        assertEquals(TTSState.Paused, controller.state.value)
        // Two virtual seconds pass while paused, far more than a 300 ms segment, and the index
        // stays 0, so pause really holds playback.
        idle(2_000)
        assertEquals(0, controller.currentSegmentIndex)
        assertFalse(controller.mediaPlayer!!.isPlaying)
        controller.resume()
        assertTrue(controller.mediaPlayer!!.isPlaying)

        // The listener of the controller's latest focus request is called directly to simulate
        // focus changes. A transient loss pauses playback and a gain resumes it.
        val focus = shadowOf(app.getSystemService(AudioManager::class.java)!!).lastAudioFocusRequest.listener
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertEquals(TTSState.Paused, controller.state.value)
        assertFalse(controller.mediaPlayer!!.isPlaying)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertTrue(controller.mediaPlayer!!.isPlaying)

        // One completion means the whole chapter ended, after which the state is Idle.
        waitUntil { completions.size == 1 }
        assertEquals(TTSState.Idle, controller.state.value)
        // Each sentence was cached under the persistent root and played in order.
        val sentences = listOf("天色渐渐暗了。", "他推开木门！", "屋里没有人？")
        // Each expected entry is the cached file whose bytes equal a fresh synthesis of that
        // sentence, so this checks both the order and the caching.
        assertEquals(sentences.map { cachedFileOf(it, cfg) }, played)

        // At the chapter's end the reader continues into the next chapter.
        controller.startReading("第二章开始了。")
        waitUntil { completions.size == 2 }
        assertEquals(cachedFileOf("第二章开始了。", cfg), played.last())

        // Stopping in the middle of a two-sentence chapter releases the player and leaves
        // completions at 2, because a stop emits no completion event.
        controller.startReading("这一章读到一半就停下。还有下一句。")
        waitUntil { controller.mediaPlayer?.isPlaying == true }
        controller.stop()
        idle(2_000)
        assertEquals(TTSState.Idle, controller.state.value)
        assertNull(controller.mediaPlayer)
        assertEquals(2, completions.size)
    }

    @Test
    fun perCharacterNarrationSpeaksEachSpanWithItsCharactersVoiceAndSeed() {
        // narratorVoice and narratorSeed are the fallback for a speaker with no entry in the voice
        // and seed maps.
        val cfg = saveConfig(
            TTSConfig(
                provider = TTSProvider.FASTER_QWEN, qwenServiceUrl = baseUrl, perCharacterNarration = true,
                narratorVoice = "低沉的旁白男声", narratorSeed = 770001
            )
        )
        val spans = listOf(
            SpeakerSpan("旁白", "夜深了。"),
            SpeakerSpan("黛玉", "“你来了？”"),
            SpeakerSpan("宝玉", "“我来了。”"),
            SpeakerSpan("路人", "“谁在那里？”"),
        )
        val voices = mapOf("黛玉" to "温柔的少女声", "宝玉" to "清朗的少年声")
        // The text passed is the joined spans. Voices and seeds are keyed by speaker name, and 路人
        // is in neither map.
        controller.startReading(spans.joinToString("") { it.text }, spans, voices, mapOf("黛玉" to 11, "宝玉" to 22))
        waitUntil { completions.size == 1 }

        // A character without a voice of its own is read by the narrator.
        val expected = listOf(
            Triple("夜深了。", "低沉的旁白男声", 770001),
            Triple("“你来了？", "温柔的少女声", 11),
            Triple("“我来了。", "清朗的少年声", 22),
            Triple("“谁在那里？", "低沉的旁白男声", 770001),
        )
        // The expected texts stop at the sentence mark without the closing quote. Four played
        // sources therefore means one segment per span and no separate segment for the quote.
        assertEquals(expected.size, played.size)
        for ((i, e) in expected.withIndex()) {
            // Each played source must be the cached file equal to a synthesis with that segment's
            // voice and seed, which shows that both reach the request.
            val audio = synth(e.first, cfg.copy(voice = e.second, seed = e.third))
            assertEquals(played[i], DataSource.toDataSource(cachedFileWith(audio).absolutePath))
        }
        // The stand-in's voice follows voice and seed: 黛玉's line is not in the narrator's voice.
        assertFalse(synth("“你来了？", cfg.copy(voice = "温柔的少女声", seed = 11))
            .contentEquals(synth("“你来了？", cfg.copy(voice = "低沉的旁白男声", seed = 770001))))
    }

    @Test
    fun eachProviderSynthesizesThroughItsOwnServiceAndABadKeyIsATTSException() = runBlocking {
        settings.saveAIServiceSettings(AIServiceSettings(ttsBaseUrl = baseUrl, token = "home")).getOrThrow()
        val providers = listOf(
            TTSConfig(provider = TTSProvider.FASTER_QWEN, qwenServiceUrl = baseUrl, apiKey = "k"),
            TTSConfig(provider = TTSProvider.OPENAI_COMPAT, extBaseUrl = baseUrl, apiKey = "k"),
            TTSConfig(provider = TTSProvider.MAC_TTS),
            TTSConfig(provider = TTSProvider.DASHSCOPE_QWEN, apiKey = "k", voice = "Cherry"),
            TTSConfig(provider = TTSProvider.TENCENT, apiKey = "id:key", voice = "501002"),
            TTSConfig(provider = TTSProvider.VOLCENGINE, apiKey = "app:token", voice = "zh_female_qingxin"),
        )
        // Each config is saved and read back before synthesis. Success means the bytes start with
        // "RIFF", the header of a WAV file.
        for (config in providers) {
            val audio = ttsService.synthesize("你好，世界。", saveConfig(config))
            assertTrue("${config.provider}: ${audio.exceptionOrNull()}", audio.getOrThrow().decodeToString(0, 4) == "RIFF")
        }

        settings.saveAIServiceSettings(AIServiceSettings(ttsBaseUrl = baseUrl, token = "bad")).getOrThrow()
        // The bad keys keep each provider's key shape, changing one of the two colon-separated
        // parts for TENCENT and VOLCENGINE. MAC_TTS gets an empty key.
        val badKeys = mapOf(
            TTSProvider.FASTER_QWEN to "bad", TTSProvider.OPENAI_COMPAT to "bad", TTSProvider.MAC_TTS to "",
            TTSProvider.DASHSCOPE_QWEN to "bad", TTSProvider.TENCENT to "bad:key", TTSProvider.VOLCENGINE to "app:bad",
        )
        for (config in providers) {
            val failure = ttsService.synthesize("你好。", saveConfig(config.copy(apiKey = badKeys.getValue(config.provider))))
                .exceptionOrNull()
            // Every provider must report AuthenticationException with 认证失败 in its message, rather
            // than some other failure type.
            assertTrue("${config.provider}: $failure", failure is TTSException.AuthenticationException)
            assertTrue(failure!!.message!!.contains("认证失败"))
        }
        // There is no Azure or Google service: the dispatcher says so instead of crashing.
        for (provider in listOf(TTSProvider.AZURE, TTSProvider.GOOGLE)) {
            // These configs are passed without being saved, and the expected result is
            // InvalidConfigException with 暂不支持 in the message.
            val failure = ttsService.synthesize("你好。", TTSConfig(provider = provider)).exceptionOrNull()
            assertTrue(failure is TTSException.InvalidConfigException && failure.message!!.contains("暂不支持"))
        }
    }

    @Test
    fun pregenChapterReportsProgressAndCountsAndClearingTheCacheCountsFiles() = runBlocking {
        // Only narratorVoice is set, so narratorSeed passes on the stored default.
        val cfg = saveConfig(
            TTSConfig(provider = TTSProvider.FASTER_QWEN, qwenServiceUrl = baseUrl, narratorVoice = "低沉的旁白男声")
        )
        val spans = listOf(SpeakerSpan("旁白", "风停了。雪还在下。"), SpeakerSpan("阿青", "“回家吧。”"))
        val voices = mapOf("阿青" to "清亮的女声")
        val seeds = mapOf("阿青" to 5)
        val progress = mutableListOf<Pair<Int, Int>>()
        // The narrator span splits into two sentences and the 阿青 span gives one, so three segments
        // are generated. Progress is reported as 1 to 3, 2 to 3 and 3 to 3, leaving three files
        // under the cache root.
        val counts = controller.pregenChapter(
            "风停了。雪还在下。“回家吧。”", spans, voices, seeds, cfg.narratorVoice, cfg.narratorSeed, cfg
        ) { done, total, _ -> progress += done to total }.getOrThrow()

        // The counts triple is compared whole. With nothing cached beforehand, it is expected to
        // be (3, 3, 0).
        assertEquals(Triple(3, 3, 0), counts)
        assertEquals(listOf(1 to 3, 2 to 3, 3 to 3), progress)
        assertEquals(3, cacheRoot.walk().count { it.isFile })
        // The reader finds the pre-generated spans and plays one from the cache.
        assertEquals(setOf(0, 1), controller.cachedSpanIndices(spans, voices, seeds))
        // Playing one span reads its file from the cache. The player gets the file matching 阿青's
        // voice and seed 5, no new file appears and no chapter completion is emitted.
        controller.playSpan(spans[1], voices, seeds)
        waitUntil { controller.state.value == TTSState.Idle && played.isNotEmpty() }
        assertEquals(cachedFileOf("“回家吧。", cfg.copy(voice = "清亮的女声", seed = 5)), played.single())
        assertEquals(3, cacheRoot.walk().count { it.isFile })
        assertTrue(completions.isEmpty())

        // clearTtsSegmentCache returns how many files it removed, here all 3, after which no span
        // counts as cached.
        assertEquals(3, controller.clearTtsSegmentCache(cacheRoot))
        assertEquals(0, cacheRoot.walk().count { it.isFile })
        assertEquals(emptySet<Int>(), controller.cachedSpanIndices(spans, voices, seeds))
    }

    @Test
    fun playbackServiceRunsInTheForegroundWhileReading() {
        saveConfig(TTSConfig(provider = TTSProvider.FASTER_QWEN, qwenServiceUrl = baseUrl))
        val shadowApp = shadowOf(app)
        // Reading starts TTSPlaybackService, and the intent it was started with is taken from the
        // shadow application.
        controller.startReading("朗读开始。")
        waitUntil { controller.state.value is TTSState.Playing }
        val started = shadowApp.nextStartedService
        assertEquals(TTSPlaybackService::class.java.name, started.component!!.className)

        // The service goes to the foreground with its channel; its stop action stops reading.
        val service = Robolectric.buildService(TTSPlaybackService::class.java, started).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertNotNull(app.getSystemService(android.app.NotificationManager::class.java)!!.getNotificationChannel(TTSPlaybackService.CHANNEL_ID))
        // When the chapter completes, the controller stops the service.
        waitUntil { completions.size == 1 }
        assertEquals(TTSPlaybackService::class.java.name, shadowApp.nextStoppedService.component!!.className)

        controller.startReading("再读一句。后面还有一句。")
        waitUntil { controller.mediaPlayer?.isPlaying == true }
        // onStartCommand with ACTION_STOP takes effect synchronously: right after the call the
        // state is Idle and the player is released.
        service.onStartCommand(Intent(app, TTSPlaybackService::class.java).setAction(TTSPlaybackService.ACTION_STOP), 0, 2)
        assertEquals(TTSState.Idle, controller.state.value)
        assertNull(controller.mediaPlayer)
    }

    @Test
    fun synthesisFailureWhileReadingIsAnErrorStateAndStopsTheService() {
        saveConfig(TTSConfig(provider = TTSProvider.FASTER_QWEN, qwenServiceUrl = baseUrl, apiKey = "bad"))
        val messages = mutableListOf<String>()
        // This collector starts before reading begins, so the single error message is captured.
        scope.launch(Dispatchers.Main.immediate) { controller.messages.collect { messages += it } }
        controller.startReading("这句读不出来。")
        waitUntil { controller.state.value is TTSState.Error }
        assertEquals("朗读失败：API 认证失败，请检查 API 密钥是否正确", (controller.state.value as TTSState.Error).message)
        assertEquals(listOf("朗读失败：API 认证失败，请检查 API 密钥是否正确"), messages)
        // On failure the service is stopped, nothing reaches the player and no completion is
        // emitted.
        assertEquals(TTSPlaybackService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(completions.isEmpty())
        assertTrue(played.isEmpty())
    }

    @Test
    fun focusGainResumesOnlyATransientLossNotAUserPauseOrAPermanentLoss() {
        saveConfig(TTSConfig(provider = TTSProvider.FASTER_QWEN, qwenServiceUrl = baseUrl))
        val audioManager = shadowOf(app.getSystemService(AudioManager::class.java)!!)
        controller.startReading("第一句要读得长一些。第二句。")
        waitUntil { controller.mediaPlayer?.isPlaying == true }
        val focus = audioManager.lastAudioFocusRequest.listener

        // A gain after a transient loss leaves playback paused when the user had already paused
        // before the loss.
        controller.pause()
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(TTSState.Paused, controller.state.value)

        controller.resume()
        assertTrue(controller.mediaPlayer!!.isPlaying)
        // A permanent loss pauses playback and abandons the focus request, and a later gain does
        // not resume.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertEquals(TTSState.Paused, controller.state.value)
        assertNotNull(audioManager.lastAbandonedAudioFocusRequest)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(TTSState.Paused, controller.state.value)
        assertFalse(controller.mediaPlayer!!.isPlaying)
    }

    /**
     * Saving and then reading back returns the config as stored, which the tests use to build
     * expected syntheses.
     */
    private fun saveConfig(config: TTSConfig): TTSConfig = runBlocking {
        settings.saveTTSConfig(config).getOrThrow()
        settings.getTTSConfig().getOrThrow()
    }

    /**
     * Synthesizes directly through TTSService, and getOrThrow fails the test on an error.
     */
    private fun synth(text: String, cfg: TTSConfig): ByteArray = runBlocking { ttsService.synthesize(text, cfg).getOrThrow() }

    /** The data source of the cached segment file holding [text] spoken with [cfg]'s voice. */
    private fun cachedFileOf(text: String, cfg: TTSConfig) =
        DataSource.toDataSource(cachedFileWith(synth(text, cfg)).absolutePath)

    /**
     * single fails if no file, or more than one file, under the cache root has exactly these
     * bytes, so each expected segment must be cached exactly once.
     */
    private fun cachedFileWith(audio: ByteArray): File =
        cacheRoot.walk().single { it.isFile && it.readBytes().contentEquals(audio) }

    /**
     * Advances the main looper by ms of virtual time, running any posted work that falls due
     * within it.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Polls the condition, advancing the looper 50 ms of virtual time and sleeping 10 ms of real
     * time per round. After timeoutMs of real time it fails, with the controller's current state
     * in the message.
     */
    private fun waitUntil(timeoutMs: Long = 60_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out; state ${controller.state.value}" }
            idle(50)
            Thread.sleep(10)
        }
    }
}
