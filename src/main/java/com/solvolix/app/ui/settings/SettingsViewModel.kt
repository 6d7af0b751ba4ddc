/*
 * Holds the settings screen's state for reader appearance, text-to-speech, image generation and AI
 * service endpoints as StateFlows the screen observes, and loads all four from SettingsRepository
 * once when the ViewModel is created. Every reader change is written to the repository straight
 * away. Most TTS, image and AI service edits change only memory until an explicit save or test
 * call persists them. Save paths move saveStatus through Saving, then Success or Error, then back
 * to Idle after a delay. Test paths drive the per-service test flows, and TTS audio goes from
 * TTSService to playTestAudio, which plays it from a temp file on the IO dispatcher.
 */
package com.solvolix.app.ui.settings

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import com.solvolix.app.data.ai.LlmRequest
import com.solvolix.app.data.ai.MacImageService
import com.solvolix.app.data.ai.MacLLMService
import com.solvolix.app.domain.model.AIServiceDefaults
import com.solvolix.app.domain.model.AIServiceSettings
import com.solvolix.app.domain.model.AiProviderMode
import com.solvolix.app.domain.model.BackgroundColor
import com.solvolix.app.domain.model.ExternalLlmProfile
import com.solvolix.app.domain.model.ImageGenerationSettings
import com.solvolix.app.domain.model.ReaderBackgroundLayout
import com.solvolix.app.domain.model.ReaderBackgroundTheme
import com.solvolix.app.domain.model.ReaderFont
import com.solvolix.app.domain.model.ReaderSettings
import com.solvolix.app.domain.model.ReaderTextAlignment
import com.solvolix.app.domain.model.ReadingMode
import com.solvolix.app.domain.repository.SettingsRepository
import com.solvolix.app.domain.tts.TTSConfig
import com.solvolix.app.domain.tts.TTSException
import com.solvolix.app.domain.tts.TTSProvider
import com.solvolix.app.domain.tts.TTSService
import com.solvolix.app.domain.tts.getDefaultVoiceForProvider
import java.io.File
import java.io.FileOutputStream
import javax.inject.Inject
import kotlin.random.Random
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 设置 ViewModel
 * 管理阅读器设置、TTS 配置、生图设置和 AI 服务设置
 */
@HiltViewModel
class SettingsViewModel @Inject constructor(
    private val settingsRepository: SettingsRepository,
    private val ttsService: TTSService,
    private val macLLMService: MacLLMService,
    private val macImageService: MacImageService
) : ViewModel() {

    // 阅读器设置
    private val _readerSettings = MutableStateFlow(ReaderSettings())
    /**
     * Each reader update replaces this with a copy of the current value and then persists that
     * copy, so the flow and storage hold the same object.
     */
    val readerSettings: StateFlow<ReaderSettings> = _readerSettings.asStateFlow()
    
    // TTS 配置
    private val _ttsConfig = MutableStateFlow(TTSConfig())
    /**
     * Edited in memory by most TTS updaters, and passed through normalizeVisibleTtsConfig on load,
     * on save and at the start of each TTS test.
     */
    val ttsConfig: StateFlow<TTSConfig> = _ttsConfig.asStateFlow()

    /**
     * Image generation settings, rewritten through normalized() after every field update except
     * the API key.
     */
    private val _imageGenerationSettings = MutableStateFlow(ImageGenerationSettings())
    val imageGenerationSettings: StateFlow<ImageGenerationSettings> = _imageGenerationSettings.asStateFlow()

    // AI 服务设置
    private val _aiServiceSettings = MutableStateFlow(AIServiceSettings())
    /**
     * The three base URLs are normalized on load, on save and before each LLM or image test.
     * Profile-specific and external fields are stored exactly as typed.
     */
    val aiServiceSettings: StateFlow<AIServiceSettings> = _aiServiceSettings.asStateFlow()
    
    // 保存状态
    private val _saveStatus = MutableStateFlow<SaveStatus>(SaveStatus.Idle)
    /**
     * Shared by the reader, TTS, image and AI service save paths. When saves overlap, whichever
     * coroutine writes last decides what the screen shows, including an early reset to Idle.
     */
    val saveStatus: StateFlow<SaveStatus> = _saveStatus.asStateFlow()
    
    // 加载状态
    private val _isLoading = MutableStateFlow(false)
    /**
     * True only while the loadSettings coroutine is between its first and last step.
     */
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    
    // 测试连接状态
    private val _testStatus = MutableStateFlow<TestStatus>(TestStatus.Idle)
    /**
     * Combined status mirrored by the TTS test, the narrator preview and the LLM test. The image
     * test does not touch it.
     */
    val testStatus: StateFlow<TestStatus> = _testStatus.asStateFlow()

    /**
     * Set only by testAILlm, and never reset to Idle automatically, so the last result stays
     * visible.
     */
    private val _llmTestStatus = MutableStateFlow<TestStatus>(TestStatus.Idle)
    val llmTestStatus: StateFlow<TestStatus> = _llmTestStatus.asStateFlow()
    /**
     * Set only by testAIImage. Like the LLM status, it keeps its last value until the next image
     * test.
     */
    private val _imageTestStatus = MutableStateFlow<TestStatus>(TestStatus.Idle)
    val imageTestStatus: StateFlow<TestStatus> = _imageTestStatus.asStateFlow()
    /**
     * TTS-specific status. Its writes are paired with testStatus, and it returns to Idle after 3
     * to 5 seconds depending on the path.
     */
    private val _ttsTestStatus = MutableStateFlow<TestStatus>(TestStatus.Idle)
    val ttsTestStatus: StateFlow<TestStatus> = _ttsTestStatus.asStateFlow()
    /**
     * Trimmed reply from the last LLM test. Emptied when a test starts and again when one fails.
     */
    private val _llmTestResponse = MutableStateFlow("")
    val llmTestResponse: StateFlow<String> = _llmTestResponse.asStateFlow()
    /**
     * Absolute path of the last image produced by the test. Null while a test runs and after a
     * failure.
     */
    private val _imageTestFilePath = MutableStateFlow<String?>(null)
    val imageTestFilePath: StateFlow<String?> = _imageTestFilePath.asStateFlow()

    /** 本机遥控程序的模式显示：初始为「—」，查询失败时为「连不上」 */
    private val _macMode = MutableStateFlow("—")
    val macMode: StateFlow<String> = _macMode.asStateFlow()
    
    /**
     * Loading starts here, so every flow begins with default values and is overwritten
     * asynchronously once the repository answers.
     */
    init {
        loadSettings()
    }

    /** 查一次本机遥控程序模式 */
    fun refreshMacMode() {
        // Uses whatever AI service settings are current at call time. If this runs before
        // loadSettings finishes, the query uses the default AIServiceSettings.
        viewModelScope.launch {
            // The success value is shown as is; any failure, whatever its cause, collapses to the
            // same fixed message.
            val res = macImageService.getModeStatus(_aiServiceSettings.value)
            res.onSuccess { _macMode.value = it }
                .onFailure { _macMode.value = "连不上" }
        }
    }
    
    /**
     * 加载所有设置
     */
    private fun loadSettings() {
        // The four reads run one after another in a single coroutine. A failed read is ignored and
        // leaves that flow at its default, and a successful null is replaced with a default
        // instance.
        viewModelScope.launch {
            _isLoading.value = true
            
            // 加载阅读器设置
            settingsRepository.getReaderSettings().onSuccess { settings ->
                _readerSettings.value = settings ?: ReaderSettings()
            }
            
            // 加载 TTS 配置
            settingsRepository.getTTSConfig().onSuccess { config ->
                _ttsConfig.value = normalizeVisibleTtsConfig(config ?: TTSConfig())
            }

            // Unlike the TTS and AI service reads, image settings are stored exactly as loaded,
            // without normalized(); they are normalized later, on save or test.
            settingsRepository.getImageGenerationSettings().onSuccess { settings ->
                _imageGenerationSettings.value = settings ?: ImageGenerationSettings()
            }

            // 加载 AI 服务设置
            settingsRepository.getAIServiceSettings().onSuccess { settings ->
                _aiServiceSettings.value = normalizeVisibleAIServiceSettings(settings ?: AIServiceSettings())
            }

            // Reached even when one or more reads failed, because failures only skip their
            // onSuccess block.
            _isLoading.value = false
        }
    }

    /**
     * Rewrites only llmBaseUrl, imageBaseUrl and ttsBaseUrl through the AIServiceDefaults
     * normalizers and copies every other field unchanged.
     */
    private fun normalizeVisibleAIServiceSettings(settings: AIServiceSettings): AIServiceSettings =
        settings.copy(
            llmBaseUrl = AIServiceDefaults.normalizeLlmUrl(settings.llmBaseUrl),
            imageBaseUrl = AIServiceDefaults.normalizeImageUrl(settings.imageBaseUrl),
            ttsBaseUrl = AIServiceDefaults.normalizeTtsUrl(settings.ttsBaseUrl)
        )

    /**
     * Runs three steps in order. It maps providers outside the five listed to FASTER_QWEN,
     * normalizes the Faster Qwen service URL, and turns off per-character narration for non-Qwen
     * providers. For example, MAC_TTS with narration on and a narrator description keeps its
     * provider and voice but comes out with perCharacterNarration false and narratorVoice empty.
     */
    private fun normalizeVisibleTtsConfig(config: TTSConfig): TTSConfig {
        // Providers in this list are kept; any other value falls through to FASTER_QWEN.
        return when (config.provider) {
            TTSProvider.EDGE_TTS,
            TTSProvider.FASTER_QWEN,
            TTSProvider.MAC_TTS,
            TTSProvider.OPENAI_COMPAT,
            TTSProvider.DASHSCOPE_QWEN -> config.provider
            else -> TTSProvider.FASTER_QWEN
        }.let { provider ->
            val resetForNewProvider = if (provider != config.provider) {
                // Only a changed provider gets its voice replaced by that provider's default,
                // since the old voice name may not exist there.
                config.copy(
                    provider = provider,
                    voice = getDefaultVoiceForProvider(provider)
                )
            } else {
                config
            }
            // Only Faster Qwen has its service URL normalized here. Other providers' URL fields
            // stay as they are.
            if (provider == TTSProvider.FASTER_QWEN) {
                resetForNewProvider.copy(
                    qwenServiceUrl = AIServiceDefaults.normalizeTtsUrl(resetForNewProvider.qwenServiceUrl)
                )
            } else {
                resetForNewProvider
            }.let { normalized ->
                if (provider == TTSProvider.FASTER_QWEN || provider == TTSProvider.DASHSCOPE_QWEN) normalized else normalized.copy(
                    perCharacterNarration = false,
                    narratorVoice = ""
                )
            }
        }
    }
    
    // ===== 阅读器设置更新方法 =====
    
    /**
     * 更新字号设置
     * 应用新字号到阅读器并保存
     */
    fun updateFontSize(fontSize: Int) {
        // The font size is stored as given, with no clamping, unlike the spacing, padding and
        // indent updaters below.
        val newSettings = _readerSettings.value.copy(fontSize = fontSize)
        _readerSettings.value = newSettings
        saveReaderSettings(newSettings)
    }
    
    /**
     * 更新字体设置
     * 应用新字体到阅读器并保存
     */
    fun updateFontFamily(fontFamily: ReaderFont) {
        val newSettings = _readerSettings.value.copy(fontFamily = fontFamily)
        _readerSettings.value = newSettings
        saveReaderSettings(newSettings)
    }
    
    /**
     * 更新背景颜色设置
     * 应用新背景颜色到阅读器并保存
     */
    fun updateBackgroundColor(backgroundColor: BackgroundColor) {
        // Picking a plain colour always resets the theme to NONE, so a themed background never
        // sits on top of a manually chosen colour.
        val newSettings = _readerSettings.value.copy(
            backgroundColor = backgroundColor,
            backgroundTheme = ReaderBackgroundTheme.NONE
        )
        _readerSettings.value = newSettings
        saveReaderSettings(newSettings)
    }

    fun updateBackgroundTheme(theme: ReaderBackgroundTheme) {
        // With NONE the current colour is kept; any other theme forces backgroundColor to that
        // theme's matchingColor, so the two fields never disagree.
        val newSettings = _readerSettings.value.copy(
            backgroundTheme = theme,
            backgroundColor = if (theme == ReaderBackgroundTheme.NONE) {
                _readerSettings.value.backgroundColor
            } else {
                theme.matchingColor
            }
        )
        _readerSettings.value = newSettings
        saveReaderSettings(newSettings)
    }

    fun updateBackgroundLayout(layout: ReaderBackgroundLayout) {
        val newSettings = _readerSettings.value.copy(backgroundLayout = layout)
        _readerSettings.value = newSettings
        saveReaderSettings(newSettings)
    }
    
    /**
     * 更新行距设置
     * 应用新行距到阅读器并保存
     */
    fun updateLineSpacing(lineSpacing: Float) {
        val newSettings = _readerSettings.value.copy(lineSpacing = lineSpacing)
        _readerSettings.value = newSettings
        saveReaderSettings(newSettings)
    }

    fun updateParagraphSpacing(spacing: Float) {
        // Clamped to 4..28. For example, 30 becomes 28 and 2 becomes 4 before being shown and
        // saved.
        val newSettings = _readerSettings.value.copy(paragraphSpacing = spacing.coerceIn(4f, 28f))
        _readerSettings.value = newSettings
        saveReaderSettings(newSettings)
    }

    fun updateHorizontalPadding(padding: Int) {
        // Clamped to 8..32, so a drag to 40 is stored as 32.
        val newSettings = _readerSettings.value.copy(horizontalPadding = padding.coerceIn(8, 32))
        _readerSettings.value = newSettings
        saveReaderSettings(newSettings)
    }

    fun updateFirstLineIndent(indent: Int) {
        // Clamped to 0..4. A negative indent becomes 0.
        val newSettings = _readerSettings.value.copy(firstLineIndent = indent.coerceIn(0, 4))
        _readerSettings.value = newSettings
        saveReaderSettings(newSettings)
    }

    fun updateTextAlignment(alignment: ReaderTextAlignment) {
        val newSettings = _readerSettings.value.copy(textAlignment = alignment)
        _readerSettings.value = newSettings
        saveReaderSettings(newSettings)
    }

    fun updateKeepScreenOn(enabled: Boolean) {
        val newSettings = _readerSettings.value.copy(keepScreenOn = enabled)
        _readerSettings.value = newSettings
        saveReaderSettings(newSettings)
    }

    fun updateReadingMode(readingMode: ReadingMode) {
        val newSettings = _readerSettings.value.copy(readingMode = readingMode)
        _readerSettings.value = newSettings
        saveReaderSettings(newSettings)
    }
    
    /**
     * 保存阅读器设置
     */
    private fun saveReaderSettings(settings: ReaderSettings) {
        // Each call launches its own coroutine, so a slider that fires many updates starts many
        // saves. Each one sets and later resets the shared saveStatus.
        viewModelScope.launch {
            _saveStatus.value = SaveStatus.Saving
            
            settingsRepository.saveReaderSettings(settings).fold(
                onSuccess = {
                    _saveStatus.value = SaveStatus.Success
                },
                onFailure = { e ->
                    _saveStatus.value = SaveStatus.Error(e.message ?: "保存失败")
                }
            )
            
            // 2秒后重置状态
            delay(2000)
            // Runs after the 2000 ms delay whether the save succeeded or failed.
            _saveStatus.value = SaveStatus.Idle
        }
    }
    
    // ===== TTS 配置 =====
    
    /**
     * 更新 TTS 提供商
     * 更新 TTS 内存状态
     * 自动选择该提供商的默认语音
     * @param provider TTS 提供商
     */
    fun updateTTSProvider(provider: TTSProvider) {
        // The voice is always replaced with the provider's default, even when the same provider is
        // chosen again.
        val defaultVoice = getDefaultVoiceForProvider(provider)
        // Both flags are computed from the old config before the copy, because the copy reads the
        // previous provider to decide narration.
        val isQwen = provider == TTSProvider.FASTER_QWEN || provider == TTSProvider.DASHSCOPE_QWEN
        val previousWasQwen = _ttsConfig.value.provider == TTSProvider.FASTER_QWEN ||
            _ttsConfig.value.provider == TTSProvider.DASHSCOPE_QWEN
        // Worked cases: EDGE_TTS to FASTER_QWEN turns narration on; FASTER_QWEN to DASHSCOPE_QWEN
        // keeps the previous choice; either Qwen to MAC_TTS turns it off and empties
        // narratorVoice.
        val newConfig = _ttsConfig.value.copy(
            provider = provider,
            voice = defaultVoice,
            // 从非 Qwen 切到 Qwen 时自动开启旁白；Qwen 之间切换保留原选择；切到非 Qwen 时关闭
            perCharacterNarration = isQwen && (if (previousWasQwen) _ttsConfig.value.perCharacterNarration else true),
            // Qwen 保留音色描述；其它提供商清空
            narratorVoice = if (isQwen) _ttsConfig.value.narratorVoice else ""
        )
        
        // Not persisted here. It is stored only by saveTTSConfig, a successful testTTSConfig, or
        // the updaters that save immediately.
        _ttsConfig.value = newConfig
    }
    
    /**
     * 更新 TTS API Key
     * @param apiKey API Key
     */
    fun updateTTSApiKey(apiKey: String) {
        // Memory only, like the other plain TTS field updaters below, until a save or successful
        // test.
        _ttsConfig.value = _ttsConfig.value.copy(apiKey = apiKey)
    }

    /**
     * 更新外部 TTS 服务地址
     */
    fun updateTTSExtBaseUrl(url: String) {
        _ttsConfig.value = _ttsConfig.value.copy(extBaseUrl = url)
    }

    /**
     * 更新外部 TTS 模型名
     */
    fun updateTTSExtModel(model: String) {
        _ttsConfig.value = _ttsConfig.value.copy(extModel = model)
    }

    /**
     * 更新外部 TTS 自定义语音名
     */
    fun updateTTSExtVoice(voice: String) {
        _ttsConfig.value = _ttsConfig.value.copy(extVoice = voice)
    }

    /**
     * 更新 Qwen TTS 服务地址
     */
    fun updateQwenServiceUrl(serviceUrl: String) {
        _ttsConfig.value = _ttsConfig.value.copy(qwenServiceUrl = serviceUrl)
    }
    
    /**
     * 更新语速
     * @param speed 语速（0.5-2.0）
     */
    fun updateTTSSpeed(speed: Float) {
        // Clamped to 0.5..2.0. For example, 3.0 is stored as 2.0 and 0.1 as 0.5.
        val clamped = speed.coerceIn(0.5f, 2.0f)
        _ttsConfig.value = _ttsConfig.value.copy(speed = clamped)
    }
    
    /**
     * 更新语音
     * @param voice 语音标识符
     */
    fun updateTTSVoice(voice: String) {
        _ttsConfig.value = _ttsConfig.value.copy(voice = voice)
    }

    fun updatePerCharacterNarration(enabled: Boolean) {
        // Enabling has no effect unless the current provider is FASTER_QWEN or DASHSCOPE_QWEN; for
        // any other provider the stored value becomes false.
        val newConfig = _ttsConfig.value.copy(
            perCharacterNarration = enabled &&
                (_ttsConfig.value.provider == TTSProvider.FASTER_QWEN ||
                    _ttsConfig.value.provider == TTSProvider.DASHSCOPE_QWEN)
        )
        _ttsConfig.value = newConfig
        // Saved at once in its own coroutine. The result is ignored and saveStatus is not touched.
        viewModelScope.launch {
            settingsRepository.saveTTSConfig(newConfig)
        }
    }

    fun updateNarratorVoice(voice: String) {
        // Not limited by provider here. A non-Qwen config keeps this value only until a provider
        // switch or save clears it.
        val newConfig = _ttsConfig.value.copy(narratorVoice = voice)
        _ttsConfig.value = newConfig
        viewModelScope.launch {
            settingsRepository.saveTTSConfig(newConfig)
        }
    }

    /**
     * 试听当前旁白音色（按现 narratorVoice 描述 + narratorSeed 合成一句旁白式朗读）。
     * 「重新随机」会重写 narratorSeed。
     */
    fun previewNarratorVoice() {
        // Reads the config once, so changes made while the preview is synthesizing do not affect
        // this preview.
        val config = _ttsConfig.value
        val isCloneVoiceSupported =
            config.provider == TTSProvider.FASTER_QWEN ||
                config.provider == TTSProvider.MAC_TTS ||
                config.provider == TTSProvider.DASHSCOPE_QWEN
        // Providers other than these three never reach synthesis. Both test flows show the error
        // for 3 seconds and then return to Idle.
        if (!isCloneVoiceSupported) {
            val msg = "当前 TTS 服务不支持音色描述，切到「本机 Faster Qwen3-TTS」再试"
            _ttsTestStatus.value = TestStatus.Error(msg)
            _testStatus.value = TestStatus.Error(msg)
            viewModelScope.launch {
                delay(3000)
                _ttsTestStatus.value = TestStatus.Idle
                _testStatus.value = TestStatus.Idle
            }
            return
        }
        // 以旁白音色描述（为空时用默认描述）作为 voice、旁白种子作为 seed 合成试听
        val voiceText = config.narratorVoice.ifBlank { "沉稳中性的旁白嗓音，语速适中，吐字清晰" }
        // The narrator description goes in as voice and narratorSeed as seed on a copy only. The
        // stored ttsConfig keeps its own voice and seed.
        val previewConfig = config.copy(voice = voiceText, seed = config.narratorSeed)
        viewModelScope.launch {
            _ttsTestStatus.value = TestStatus.Testing
            _testStatus.value = TestStatus.Testing
            try {
                val result = ttsService.synthesize(
                    "夜色渐深，他缓缓合上书卷，轻声道：这便是旁白的声音。",
                    previewConfig
                )
                // A success that carries null or zero bytes is reported as a failure, not played.
                if (result.isSuccess) {
                    val audioBytes = result.getOrNull()
                    if (audioBytes != null && audioBytes.isNotEmpty()) {
                        val msg = "旁白试听中…（种子 ${config.narratorSeed}）"
                        _ttsTestStatus.value = TestStatus.Success(msg)
                        _testStatus.value = TestStatus.Success(msg)
                        // Playback is launched separately, so a Success status means synthesis
                        // worked, not that the audio actually played.
                        playTestAudio(audioBytes)
                    } else {
                        val msg = "旁白试听失败"
                        _ttsTestStatus.value = TestStatus.Error(msg)
                        _testStatus.value = TestStatus.Error(msg)
                    }
                } else {
                    val msg = result.exceptionOrNull()?.message ?: "旁白试听失败"
                    _ttsTestStatus.value = TestStatus.Error(msg)
                    _testStatus.value = TestStatus.Error(msg)
                }
            } catch (e: Exception) {
                val msg = "旁白试听失败：${e.message}"
                _ttsTestStatus.value = TestStatus.Error(msg)
                _testStatus.value = TestStatus.Error(msg)
            }
            // Both flows return to Idle 4 seconds after the outcome, whichever branch ran.
            delay(4000)
            _ttsTestStatus.value = TestStatus.Idle
            _testStatus.value = TestStatus.Idle
        }
    }

    /**
     * 重新随机旁白音色种子：随机一个整数 narratorSeed 并持久化，然后试听。
     */
    fun rerollNarratorSeed() {
        // nextInt's upper bound is exclusive, so the seed falls in 1..Int.MAX_VALUE-1 and is never
        // 0.
        val newSeed = Random.nextInt(1, Int.MAX_VALUE)
        val newConfig = _ttsConfig.value.copy(narratorSeed = newSeed)
        _ttsConfig.value = newConfig
        // The save is not awaited. The preview below still uses the new seed, because _ttsConfig
        // was already updated synchronously.
        viewModelScope.launch {
            settingsRepository.saveTTSConfig(newConfig)
        }
        previewNarratorVoice()
    }

    fun updateImageApiKey(apiKey: String) {
        // The API key is the only image field stored without going through normalized().
        _imageGenerationSettings.value = _imageGenerationSettings.value.copy(apiKey = apiKey)
    }

    fun updateImageWidth(width: Int) {
        // The whole settings object is passed through normalized() after the change, and the flow
        // holds what that returns rather than the raw input. The same pattern applies to every
        // update down to the input-fidelity one.
        _imageGenerationSettings.value = _imageGenerationSettings.value.copy(width = width).normalized()
    }

    fun updateImageHeight(height: Int) {
        _imageGenerationSettings.value = _imageGenerationSettings.value.copy(height = height).normalized()
    }

    fun updateImageSteps(steps: Int) {
        _imageGenerationSettings.value = _imageGenerationSettings.value.copy(steps = steps).normalized()
    }

    fun updateImageCfg(cfg: Float) {
        _imageGenerationSettings.value = _imageGenerationSettings.value.copy(cfg = cfg).normalized()
    }

    fun updateImageArtStyle(artStyle: String) {
        _imageGenerationSettings.value = _imageGenerationSettings.value.copy(artStyle = artStyle).normalized()
    }

    fun updateExternalImageQuality(value: String) {
        _imageGenerationSettings.value = _imageGenerationSettings.value.copy(externalQuality = value).normalized()
    }

    fun updateExternalImageWidth(value: Int) {
        _imageGenerationSettings.value = _imageGenerationSettings.value.copy(externalWidth = value).normalized()
    }

    fun updateExternalImageHeight(value: Int) {
        _imageGenerationSettings.value = _imageGenerationSettings.value.copy(externalHeight = value).normalized()
    }

    fun updateExternalImageBackground(value: String) {
        _imageGenerationSettings.value = _imageGenerationSettings.value.copy(externalBackground = value).normalized()
    }

    fun updateExternalImageOutputFormat(value: String) {
        _imageGenerationSettings.value = _imageGenerationSettings.value.copy(externalOutputFormat = value).normalized()
    }

    fun updateExternalImageInputFidelity(value: String) {
        _imageGenerationSettings.value = _imageGenerationSettings.value.copy(externalInputFidelity = value).normalized()
    }

    /**
     * 更新 TTS 音量
     * @param volume 音量（0.0-1.0）
     */
    fun updateTTSVolume(volume: Float) {
        // Clamped to 0..1, so 1.5 is stored as 1.0.
        val clamped = volume.coerceIn(0f, 1f)
        _ttsConfig.value = _ttsConfig.value.copy(volume = clamped)
    }
    
    /**
     * 保存 TTS 配置
     */
    fun saveTTSConfig() {
        viewModelScope.launch {
            _saveStatus.value = SaveStatus.Saving

            // 仅 Faster Qwen 与 DashScope Qwen 保留逐角色旁白设置；其它服务保存时清空旁白开关和音色描述
            val normalizedForSave = normalizeVisibleTtsConfig(_ttsConfig.value)
            val validationConfig = if (_ttsConfig.value.provider == TTSProvider.FASTER_QWEN ||
                _ttsConfig.value.provider == TTSProvider.DASHSCOPE_QWEN) {
                normalizedForSave
            } else {
                normalizedForSave.copy(perCharacterNarration = false, narratorVoice = "")
            }
            // The normalized config is shown even when it then fails validation, so the screen
            // reflects what would have been saved.
            _ttsConfig.value = validationConfig
            // An invalid config is never written. The error shows for 2 seconds and the coroutine
            // ends before reaching the repository.
            if (!validationConfig.isValid()) {
                _saveStatus.value = SaveStatus.Error("配置无效：请检查当前服务的必填项和参数")
                delay(2000)
                _saveStatus.value = SaveStatus.Idle
                return@launch
            }

            settingsRepository.saveTTSConfig(validationConfig).fold(
                onSuccess = {
                    _saveStatus.value = SaveStatus.Success
                },
                onFailure = { e ->
                    _saveStatus.value = SaveStatus.Error(e.message ?: "保存失败")
                }
            )
            
            // 2秒后重置状态
            delay(2000)
            _saveStatus.value = SaveStatus.Idle
        }
    }

    fun saveImageGenerationSettings() {
        viewModelScope.launch {
            _saveStatus.value = SaveStatus.Saving
            // Normalized before saving and written back, so the screen shows exactly what was
            // stored.
            val settings = _imageGenerationSettings.value.normalized()
            _imageGenerationSettings.value = settings
            settingsRepository.saveImageGenerationSettings(settings).fold(
                onSuccess = { _saveStatus.value = SaveStatus.Success },
                onFailure = { e -> _saveStatus.value = SaveStatus.Error(e.message ?: "保存失败") }
            )
            delay(2000)
            _saveStatus.value = SaveStatus.Idle
        }
    }

    // ===== AI 服务配置 =====

    fun updateAILlmUrl(url: String) {
        // Memory only, like every AI service updater below; nothing is stored until
        // saveAIServiceSettings or one of the tests.
        _aiServiceSettings.value = _aiServiceSettings.value.copy(llmBaseUrl = url)
    }
    fun updateAILlmModel(model: String) {
        _aiServiceSettings.value = _aiServiceSettings.value.copy(llmModel = model)
    }
    fun updateAILlmApiKey(apiKey: String) {
        _aiServiceSettings.value = _aiServiceSettings.value.copy(llmApiKey = apiKey)
    }
    fun updateAILlmAsyncJobs(enabled: Boolean) {
        _aiServiceSettings.value = _aiServiceSettings.value.copy(llmAsyncJobs = enabled)
    }
    fun updateAIAnalysisMaxChars(chars: Int) {
        _aiServiceSettings.value = _aiServiceSettings.value.copy(analysisMaxChars = chars)
    }
    fun updateAIImageUrl(url: String) {
        _aiServiceSettings.value = _aiServiceSettings.value.copy(imageBaseUrl = url)
    }
    fun updateAITtsUrl(url: String) {
        _aiServiceSettings.value = _aiServiceSettings.value.copy(ttsBaseUrl = url)
    }
    fun updateAILlmProvider(mode: AiProviderMode) {
        _aiServiceSettings.value = _aiServiceSettings.value.copy(llmProvider = mode)
    }
    fun updateAILlmExternalProfile(profile: ExternalLlmProfile) {
        _aiServiceSettings.value = _aiServiceSettings.value.copy(llmExternalProfile = profile)
    }
    fun updateAILlmExtUrl(url: String) {
        // Routes the URL to the field for the currently selected external profile. For example,
        // with GPT selected it lands in llmGptBaseUrl, so changing the profile first changes which
        // field later edits touch.
        _aiServiceSettings.value = when (_aiServiceSettings.value.llmExternalProfile) {
            ExternalLlmProfile.QWEN -> _aiServiceSettings.value.copy(llmQwenBaseUrl = url)
            ExternalLlmProfile.GPT -> _aiServiceSettings.value.copy(llmGptBaseUrl = url)
            ExternalLlmProfile.CUSTOM -> _aiServiceSettings.value.copy(llmExtBaseUrl = url)
        }
    }
    /**
     * Same profile routing as the URL updater, applied to the model name.
     */
    fun updateAILlmExtModel(model: String) {
        _aiServiceSettings.value = when (_aiServiceSettings.value.llmExternalProfile) {
            ExternalLlmProfile.QWEN -> _aiServiceSettings.value.copy(llmQwenModel = model)
            ExternalLlmProfile.GPT -> _aiServiceSettings.value.copy(llmGptModel = model)
            ExternalLlmProfile.CUSTOM -> _aiServiceSettings.value.copy(llmExtModel = model)
        }
    }
    /**
     * Same profile routing, applied to the API key.
     */
    fun updateAILlmExtApiKey(apiKey: String) {
        _aiServiceSettings.value = when (_aiServiceSettings.value.llmExternalProfile) {
            ExternalLlmProfile.QWEN -> _aiServiceSettings.value.copy(llmQwenApiKey = apiKey)
            ExternalLlmProfile.GPT -> _aiServiceSettings.value.copy(llmGptApiKey = apiKey)
            ExternalLlmProfile.CUSTOM -> _aiServiceSettings.value.copy(llmExtApiKey = apiKey)
        }
    }

    fun updateAIImageProvider(mode: AiProviderMode) {
        _aiServiceSettings.value = _aiServiceSettings.value.copy(imageProvider = mode)
    }
    fun updateAIImageExtUrl(url: String) {
        _aiServiceSettings.value = _aiServiceSettings.value.copy(imageExtBaseUrl = url)
    }
    fun updateAIImageExtModel(model: String) {
        _aiServiceSettings.value = _aiServiceSettings.value.copy(imageExtModel = model)
    }
    fun updateAIImageExtApiKey(apiKey: String) {
        _aiServiceSettings.value = _aiServiceSettings.value.copy(imageExtApiKey = apiKey)
    }
    /** 更新网关 Token */
    fun updateAIToken(token: String) {
        _aiServiceSettings.value = _aiServiceSettings.value.copy(token = token)
    }

    fun saveAIServiceSettings() {
        viewModelScope.launch {
            _saveStatus.value = SaveStatus.Saving
            // 保存前先规范化各服务地址
            val saved = normalizeVisibleAIServiceSettings(_aiServiceSettings.value)
            _aiServiceSettings.value = saved
            settingsRepository.saveAIServiceSettings(saved).fold(
                onSuccess = { _saveStatus.value = SaveStatus.Success },
                onFailure = { e -> _saveStatus.value = SaveStatus.Error(e.message ?: "保存失败") }
            )
            delay(2000)
            _saveStatus.value = SaveStatus.Idle
        }
    }

    /** 测试 LLM 服务（先保存当前 AI 服务设置再测） */
    fun testAILlm(prompt: String = "用一句话回复：你好") {
        // Unlike the TTS test, this test has no delayed reset to Idle.
        viewModelScope.launch {
            _llmTestStatus.value = TestStatus.Testing
            _testStatus.value = TestStatus.Testing
            _llmTestResponse.value = ""
            val settings = normalizeVisibleAIServiceSettings(_aiServiceSettings.value)
            _aiServiceSettings.value = settings
            // The save result is ignored, so the test still runs with these in-memory settings
            // even if storing them failed.
            settingsRepository.saveAIServiceSettings(settings)
            // A list holding one request is sent, so first() is that request's result. A blank
            // prompt is replaced by the default prompt.
            val res = macLLMService.runBatch(
                listOf(LlmRequest(listOf("user" to (prompt.ifBlank { "用一句话回复：你好" })), 1024, 0.2)),
                settings, "settings-test"
            ).first()
            // The reply is trimmed before display. Success means any non-failing result, even an
            // empty reply.
            res.onSuccess { text ->
                val reply = text.trim()
                _llmTestResponse.value = reply
                val status = TestStatus.Success("LLM 连接成功")
                _llmTestStatus.value = status
                _testStatus.value = status
            }.onFailure { e ->
                _llmTestResponse.value = ""
                val status = TestStatus.Error("LLM 测试失败：${e.message}")
                _llmTestStatus.value = status
                _testStatus.value = status
            }
        }
    }

    /** 测试生图服务（先保存当前 AI 服务和生图设置再测） */
    fun testAIImage(prompt: String, outputDir: File) {
        // Only the image-specific flows are used here; the shared testStatus stays unchanged.
        viewModelScope.launch {
            _imageTestStatus.value = TestStatus.Testing
            _imageTestFilePath.value = null

            val settings = normalizeVisibleAIServiceSettings(_aiServiceSettings.value)
            _aiServiceSettings.value = settings
            val imgSettings = _imageGenerationSettings.value.normalized()
            // Both saves' results are ignored. Image settings are saved normalized but not written
            // back to _imageGenerationSettings.
            settingsRepository.saveAIServiceSettings(settings)
            settingsRepository.saveImageGenerationSettings(imgSettings)

            val testPrompt = prompt.ifBlank { "a simple red apple on a wooden table, realistic photo" }
            // Whether the image service is external decides which width and height the settings
            // report, so the internal and external size pairs are kept separate.
            val external = settings.imageIsExternal()
            val effectiveWidth = imgSettings.effectiveWidth(external)
            val effectiveHeight = imgSettings.effectiveHeight(external)
            val res = macImageService.generate(
                prompt = testPrompt,
                settings = settings,
                width = effectiveWidth,
                height = effectiveHeight,
                steps = imgSettings.steps,
                cfgScale = imgSettings.cfg,
                externalQuality = imgSettings.externalQuality,
                externalBackground = imgSettings.externalBackground,
                externalOutputFormat = imgSettings.externalOutputFormat,
                externalInputFidelity = imgSettings.externalInputFidelity,
                outputDir = outputDir
            )
            // The file's absolute path is published so the screen can show the generated image.
            res.onSuccess { file ->
                _imageTestFilePath.value = file.absolutePath
                _imageTestStatus.value = TestStatus.Success("生图成功：${file.name}")
            }.onFailure { e ->
                _imageTestStatus.value = TestStatus.Error("生图测试失败：${e.message}")
            }
        }
    }

    /**
     * 重置保存状态
     */
    fun resetSaveStatus() {
        // Clears only saveStatus. A pending delayed reset from a save coroutine will still run
        // afterwards.
        _saveStatus.value = SaveStatus.Idle
    }
    
    /**
     * 测试 TTS 配置
     * 通过合成测试文本并播放音频来验证配置有效性
     * 
     * @param testText 测试文本，默认为"你好，这是语音合成测试。"
     * @param testVoice 测试播放时使用的临时语音（如果不同于当前配置的语音），null 表示使用当前配置的语音
     */
    fun testTTSConfig(testText: String = "你好，这是语音合成测试。", testVoice: String? = null) {
        // Unlike the other save paths, this one persists the config only after the service returns
        // non-empty audio.
        viewModelScope.launch {
            _ttsTestStatus.value = TestStatus.Testing
            _testStatus.value = TestStatus.Testing

            // A non-blank testVoice replaces the voice before normalization, and the result is
            // written back, so the trial voice stays in the in-memory config after the test.
            val configToTest = normalizeVisibleTtsConfig(if (!testVoice.isNullOrBlank()) {
                _ttsConfig.value.copy(voice = testVoice)
            } else {
                _ttsConfig.value
            })
            _ttsConfig.value = configToTest

            // 验证配置是否有效
            if (!configToTest.isValid()) {
                val error = "配置无效：请检查当前服务的必填项和参数"
                _ttsTestStatus.value = TestStatus.Error(error)
                _testStatus.value = TestStatus.Error(error)
                delay(3000)
                _ttsTestStatus.value = TestStatus.Idle
                _testStatus.value = TestStatus.Idle
                return@launch
            }
            
            try {
                // 使用提供的测试文本或默认文本
                val textToTest = testText.ifBlank { "你好，这是语音合成测试。" }
                
                val result = ttsService.synthesize(textToTest, configToTest)
                
                if (result.isFailure) {
                    val error = result.exceptionOrNull()
                    // Known TTSException types map to fixed messages, some with the exception
                    // text. Any other error uses its own message or a generic fallback.
                    val errorMessage = when (error) {
                        is TTSException.NetworkUnavailableException -> "网络不可用，请检查网络连接"
                        is TTSException.AuthenticationException -> "认证失败，请检查当前服务所需的凭据或地址配置"
                        is TTSException.ServiceRejectedException -> error.message ?: "服务拒绝连接"
                        is TTSException.RequestTimeoutException -> "请求超时，请稍后重试"
                        is TTSException.RateLimitException -> "请求过于频繁，请稍后重试"
                        is TTSException.InvalidConfigException -> "配置错误：${error.message}"
                        is TTSException.WebSocketException -> "WebSocket 连接错误：${error.message}"
                        else -> error?.message ?: "配置测试失败"
                    }
                    _ttsTestStatus.value = TestStatus.Error(errorMessage)
                    _testStatus.value = TestStatus.Error(errorMessage)
                } else {
                    val audioBytes = result.getOrNull()
                    if (audioBytes != null && audioBytes.isNotEmpty()) {
                        // 配置有效，自动保存到持久化存储
                        val saveResult = settingsRepository.saveTTSConfig(configToTest)
                        
                        val successMessage = if (saveResult.isSuccess) {
                            "配置测试成功，已保存并接收到 ${audioBytes.size} 字节音频数据，正在播放..."
                        } else {
                            "配置测试成功！接收到 ${audioBytes.size} 字节音频数据，但自动保存失败，请手动点“保存配置”"
                        }
                        _ttsTestStatus.value = TestStatus.Success(successMessage)
                        _testStatus.value = TestStatus.Success(successMessage)
                        
                        // 播放测试音频
                        playTestAudio(audioBytes)
                    } else {
                        val error = "配置测试失败：未接收到音频数据"
                        _ttsTestStatus.value = TestStatus.Error(error)
                        _testStatus.value = TestStatus.Error(error)
                    }
                }
                
            } catch (e: Exception) {
                val errorMessage = "配置测试失败：${e.message}"
                _ttsTestStatus.value = TestStatus.Error(errorMessage)
                _testStatus.value = TestStatus.Error(errorMessage)
            }
            
            // 5秒后重置状态
            delay(5000)
            // Reached after 5 seconds on every path past validation, including success, failure
            // and exception.
            _ttsTestStatus.value = TestStatus.Idle
            _testStatus.value = TestStatus.Idle
        }
    }
    
    /**
     * 播放测试音频
     * 将音频保存到临时文件并使用 MediaPlayer 播放
     * 
     * @param audioBytes 音频数据字节数组
     */
    private fun playTestAudio(audioBytes: ByteArray) {
        // When the companion flag is set, no file is written and nothing plays.
        if (skipPlayTestAudioForJvmTests) return
        val playTestAudioExceptionHandler = PlayTestAudioExceptionHandler(CoroutineExceptionHandler)
        // File writing and player preparation run on the IO dispatcher, off the main thread.
        viewModelScope.launch(Dispatchers.IO + playTestAudioExceptionHandler) {
            var tempFile: File? = null
            var player: MediaPlayer? = null
            try {
                // 创建临时文件保存音频
                // 提供商的音频格式判断
                val audioExtension = when (_ttsConfig.value.provider) {
                    TTSProvider.FASTER_QWEN, TTSProvider.MAC_TTS, TTSProvider.DASHSCOPE_QWEN -> ".wav"
                    else -> ".mp3"
                }
                
                // Created in the JVM's default temp directory with a unique name, so overlapping
                // tests never share a file.
                tempFile = File.createTempFile("tts_test_", audioExtension)
                
                FileOutputStream(tempFile).use { fos ->
                    fos.write(audioBytes)
                }
                
                // 创建 MediaPlayer 播放音频
                val mediaPlayer = MediaPlayer().also { player = it }
                mediaPlayer.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build()
                )
                // prepare() is synchronous, so start() only runs once the file has been read and
                // the player is ready.
                mediaPlayer.setDataSource(tempFile.absolutePath)
                mediaPlayer.prepare()
                mediaPlayer.start()
                
                // 播放完成后释放资源并删除临时文件
                mediaPlayer.setOnCompletionListener { mp ->
                    mp.release()
                    // The player is released and the file deleted only when playback reaches
                    // completion. The listener is registered after start().
                    tempFile?.delete()
                }
                
            } catch (e: Throwable) {
                // Any failure while writing, preparing or starting is logged. The player, if
                // created, is released and the temp file deleted.
                Log.e("SettingsViewModel", "播放测试音频失败", e)
                // 播放失败时释放播放器并清理临时文件
                player?.release()
                tempFile?.delete()
            }
        }
    }
    
    /**
     * 重置测试状态
     */
    fun resetTestStatus() {
        // Resets only the shared testStatus. The per-service test flows keep their values.
        _testStatus.value = TestStatus.Idle
    }

    companion object {
        /**
         * 单元测试开关：为 true 时跳过测试音频播放。
         */
        @JvmField
        var skipPlayTestAudioForJvmTests: Boolean = false
    }
}
