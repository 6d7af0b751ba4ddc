/*
 * Backs the character library screen for one book: it turns user actions into jobs on the shared
 * MacJobManager queue and derives screen state from that queue's running, pending and outcome
 * flows, matched by keys such as "analyze:<bookId>". init must run first, since it sets the book
 * id that the status flows combine and starts the collectors that load characters, images,
 * summary, highlights and cover candidates. Voice editing keeps unsaved text in edit buffers and
 * writes changed descriptions back before each preview. The synthesized sample plays through one
 * MediaPlayer, so only one character or narrator preview runs at a time. Errors from previews,
 * saves and cover selection all go to voiceError, and short notices go to toast.
 */
package com.solvolix.app.ui.characterlibrary

import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaPlayer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solvolix.app.data.ai.MacImageService
import com.solvolix.app.data.storage.FileStorage
import com.solvolix.app.domain.model.Character
import com.solvolix.app.domain.model.CharacterImage
import com.solvolix.app.domain.repository.BookRepository
import com.solvolix.app.domain.repository.CharacterRepository
import com.solvolix.app.domain.repository.SettingsRepository
import com.solvolix.app.domain.tts.TTSConfig
import com.solvolix.app.domain.tts.TTSController
import com.solvolix.app.domain.tts.TTSProvider
import com.solvolix.app.domain.tts.TTSService
import com.solvolix.app.domain.usecase.BookInitializationOptions
import com.solvolix.app.domain.usecase.GetCharactersUseCase
import com.solvolix.app.service.AnalyzeStatus
import com.solvolix.app.service.EnqueueResult
import com.solvolix.app.service.JobOutcome
import com.solvolix.app.service.MacJob
import com.solvolix.app.service.MacJobManager
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * 全本准备类任务（预划分/预生成语音/初始化封面）的可观察状态，
 * 由 [MacJobManager] 的任务队列推导。
 */
sealed class PreprocStatus {
    /**
     * No matching job is running or pending and no outcome is stored for the key.
     */
    object Idle : PreprocStatus()
    /**
     * Also used while the job only waits in the queue, with a fixed queue message instead of
     * progress text.
     */
    data class Running(val message: String) : PreprocStatus()
    data class Done(val summary: String) : PreprocStatus()
    data class Failed(val message: String) : PreprocStatus()
}

/**
 * 角色库页面：分析/生成类任务提交给 [MacJobManager] 队列执行，
 * 本 VM 把队列的 running/pending/outcomes 推导成 UI 状态。
 *
 * 角色列表 / 立绘 Flow、音色编辑与试听播放等页面交互留在此 VM。
 */
@HiltViewModel
@SuppressLint("StaticFieldLeak") // 注入 Application 级 Context，非真正的 Activity 泄漏
class CharacterLibraryViewModel @Inject constructor(
    @ApplicationContext internal val appContext: Context,
    private val getCharactersUseCase: GetCharactersUseCase,
    private val characterRepository: CharacterRepository,
    private val ttsService: TTSService,
    internal val ttsController: TTSController,
    private val jobManager: MacJobManager,
    private val macImageService: MacImageService,
    private val settingsRepository: SettingsRepository,
    private val bookRepository: BookRepository,
    private val fileStorage: FileStorage
) : ViewModel() {

    /**
     * At most one player exists at a time; playWav releases the previous one before creating a new
     * one.
     */
    private var mediaPlayer: MediaPlayer? = null

    /** The status flows below combine this, so they follow the book that [init] sets. */
    private val bookIdState = MutableStateFlow("")
    /**
     * Reads and writes go straight through bookIdState, so assigning bookId in init emits and
     * re-runs every combine that lists bookIdState.
     */
    private var bookId by bookIdState::value
    /**
     * Fallback title used in job labels and toasts when init receives a blank title.
     */
    private var bookTitle = "本书"

    /**
     * Internal so the collectors started in init can push the book's characters here.
     */
    internal val _characters = MutableStateFlow<List<Character>>(emptyList())
    val characters: StateFlow<List<Character>> = _characters.asStateFlow()
    internal val _images = MutableStateFlow<List<CharacterImage>>(emptyList())
    val images: StateFlow<List<CharacterImage>> = _images.asStateFlow()

    /**
     * Queue flows re-exposed unchanged for the screen.
     */
    val running = jobManager.running
    val pending = jobManager.pending
    val analyzeLog = jobManager.log

    /**
     * 本书分析/一键生成状态：任一类任务在运行→Running（带进度文案），排队中也算 Running（显示队列文案），
     * 否则取最近一次结果 Done/Failed / 无。
     */
    val analyzeStatus: StateFlow<AnalyzeStatus> =
        combine(jobManager.running, jobManager.pending, jobManager.outcomes, bookIdState) { run, pend, done, _ ->
            val myRun = run != null &&
                (run.job.key == allKey() || run.job.key == analyzeKey())
            // Running beats pending, and pending beats the stored outcome. The key is rebuilt from
            // the current `bookId` on every emission of the three job flows and of the book id.
            when {
                // The double-bang is safe here only because myRun already required run to be
                // non-null.
                myRun -> AnalyzeStatus.Running(run!!.message)
                // A queued "all" or "analyze" job for this book counts as running, so the UI
                // disables buttons before it starts.
                pend.any { it.key == allKey() || it.key == analyzeKey() } ->
                    AnalyzeStatus.Running("已排队，等待前面的任务…")
                else -> {
                    // The "all" outcome is checked before the "analyze" one. The first run of
                    // digits in its summary becomes the count: a summary "found 7 roles, 21
                    // images" gives Done(7), and a summary without digits gives the current
                    // character list size.
                    val out = done[allKey()] ?: done[analyzeKey()]
                    when (out) {
                        is JobOutcome.Done -> AnalyzeStatus.Done(
                            Regex("\\d+").find(out.summary)?.value?.toIntOrNull() ?: _characters.value.size
                        )
                        is JobOutcome.Failed -> AnalyzeStatus.Failed(out.message)
                        else -> AnalyzeStatus.Idle
                    }
                }
            }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, AnalyzeStatus.Idle)

    /** 是否分析/生成任务正在运行（用于 UI 禁用按钮），由 [analyzeStatus] 推导。 */
    val isAnalyzing: StateFlow<Boolean> = RunningStatusFlow(analyzeStatus)
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    // ── 全本准备类任务状态（按任务键前缀分别推导）───────────
    private fun preprocStatus(tag: String): StateFlow<PreprocStatus> =
        combine(jobManager.running, jobManager.pending, jobManager.outcomes, bookIdState) { run, pend, done, _ ->
            val key = "$tag:$bookId"
            // Same priority as analyzeStatus: running, then queued, then stored outcome. Example:
            // tag "attrbook" and bookId "b42" give key "attrbook:b42", which equals attrBookKey().
            when {
                // The equality already proved run is not null, so the double-bang cannot throw.
                run?.job?.key == key -> PreprocStatus.Running(run!!.message)
                pend.any { it.key == key } -> PreprocStatus.Running("已排队，等待前面的任务…")
                else -> when (val out = done[key]) {
                    is JobOutcome.Done -> PreprocStatus.Done(out.summary)
                    is JobOutcome.Failed -> PreprocStatus.Failed(out.message)
                    else -> PreprocStatus.Idle
                }
            }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, PreprocStatus.Idle)

    /** 全本说话人预划分（AttributeBook） */
    val attrBookStatus: StateFlow<PreprocStatus> = preprocStatus("attrbook")

    /** 书籍初始化 / 封面（GenerateBookCover） */
    val bookCoverStatus: StateFlow<PreprocStatus> = preprocStatus("bookcover")

    /** 全本预生成语音（PregenVoiceBook） */
    val prevoiceStatus: StateFlow<PreprocStatus> = preprocStatus("prevoicebook")

    /** Mac 端当前模式，由 [refreshMacMode] 刷新。 */
    private val _macMode = MutableStateFlow("—")
    /**
     * Starts as a dash until refreshMacMode gets a reply.
     */
    val macMode: StateFlow<String> = _macMode.asStateFlow()

    /** 一次性提示（任务入队反馈等），UI 消费后调 [clearToast]。 */
    private val _toast = MutableStateFlow<String?>(null)
    /**
     * Holds only the latest message; a new message replaces one the UI has not shown yet.
     */
    val toast: StateFlow<String?> = _toast.asStateFlow()

    /** 角色数量上限（用户可调 1-12），随分析类任务入队。 */
    private val _maxCharacters = MutableStateFlow(6)
    /**
     * Read when an analyze, all or cover job is enqueued, so changes after enqueuing do not affect
     * that job.
     */
    val maxCharacters: StateFlow<Int> = _maxCharacters.asStateFlow()

    /** 每个角色生成的立绘数（用户可调 1-8，默认 3），随生成类任务入队。 */
    private val _imagesPerChar = MutableStateFlow(3)
    val imagesPerChar: StateFlow<Int> = _imagesPerChar.asStateFlow()

    fun setMaxCharacters(value: Int) {
        // Clamped to 1..12: 0 becomes 1 and 20 becomes 12.
        _maxCharacters.value = value.coerceIn(1, 12)
    }

    fun setImagesPerChar(value: Int) {
        // Clamped to 1..8: 0 becomes 1 and 10 becomes 8.
        _imagesPerChar.value = value.coerceIn(1, 8)
    }

    fun refreshMacMode() {
        viewModelScope.launch {
            // If the AI service settings cannot be read, the mode is left unchanged; only a failed
            // status call shows the unreachable text.
            settingsRepository.getAIServiceSettings().getOrNull()?.let { cfg ->
                macImageService.getModeStatus(cfg)
                    .onSuccess { _macMode.value = it }
                    .onFailure { _macMode.value = "连不上" }
            }
        }
    }

    /** 任务入队结果 → 轻提示（STARTED 不提示，其余说明排队/重复）。 */
    private fun feedback(result: EnqueueResult, what: String) {
        // STARTED also clears any earlier toast, because it assigns null.
        _toast.value = when (result) {
            EnqueueResult.STARTED -> null
            EnqueueResult.QUEUED -> "已加入队列：$what，会在前面的任务完成后自动开始"
            EnqueueResult.DUPLICATE -> "「$what」已在队列中，无需重复点击"
        }
    }

    /**
     * The UI calls this after showing a toast so that the same message is not shown again.
     */
    fun clearToast() { _toast.value = null }

    /**
     * Must run before any job or preview method. Until then the book id is empty, so most enqueue
     * methods return at once and the keys end with a bare colon.
     */
    fun init(bookId: String, bookTitle: String) {
        // Repeated calls for the same book return here, so recomposition does not start a second
        // set of collectors.
        if (this.bookId == bookId) return
        this.bookId = bookId
        this.bookTitle = bookTitle.ifBlank { "本书" }
        // Each collector below runs in viewModelScope until the ViewModel is cleared.
        viewModelScope.launch {
            getCharactersUseCase.characters(bookId).collect(CharacterListCollector(this@CharacterLibraryViewModel))
        }
        viewModelScope.launch { getCharactersUseCase.images(bookId).collect(CharacterImagesCollector(this@CharacterLibraryViewModel)) }
        // 书籍简介 / 看点与已有的封面候选
        viewModelScope.launch {
            // A failed book load leaves summary and highlights as they were, but cover candidates
            // are still listed.
            bookRepository.getBook(bookId).getOrNull()?.let { book ->
                _initSummary.value = book.summary
                _initHighlights.value = book.highlights
            }
            _coverCandidates.value = fileStorage.listBookCoverCandidates(bookId)
        }
        // 本书的封面任务结束后刷新封面候选
        viewModelScope.launch {
            // Remembers the previously running key to detect the moment a cover job for this book
            // stops running, whether it finished or was cancelled.
            var previousKey: String? = null
            jobManager.running.collect { current ->
                val currentKey = current?.job?.key
                // Example: the running key was "bookcover:b42" and is now null or another job's
                // key, so the candidate list is re-read from storage.
                if (previousKey == bookCoverKey() && currentKey != previousKey) {
                    _coverCandidates.value = fileStorage.listBookCoverCandidates(this@CharacterLibraryViewModel.bookId)
                }
                previousKey = currentKey
            }
        }
        // 本书初始化完成：刷新简介与封面候选，有候选时弹出封面选择
        viewModelScope.launch {
            // bookInitReady is shared by all books; only events whose first component equals this
            // book id are handled.
            jobManager.bookInitReady.collect { (readyBookId, _) ->
                if (readyBookId == bookId) {
                    bookRepository.getBook(bookId).getOrNull()?.let { book ->
                        _initSummary.value = book.summary
                        _initHighlights.value = book.highlights
                    }
                    val candidates = fileStorage.listBookCoverCandidates(bookId)
                    _coverCandidates.value = candidates
                    // The picker opens automatically only when there is at least one candidate; an
                    // empty list just clears the shown candidates.
                    if (candidates.isNotEmpty()) _coverPickerVisible.value = true
                }
            }
        }
        // 封面生成的错误信息直接提示给用户
        viewModelScope.launch {
            // Each error message replaces the current toast.
            jobManager.bookCoverError.collect { msg -> _toast.value = msg }
        }
        // 同步 TTS 配置里的提供商与旁白设置
        viewModelScope.launch {
            // The TTS configuration is collected for as long as the ViewModel lives, so provider,
            // narration and narrator fields follow later setting changes.
            settingsRepository.getTTSConfigFlow().collect(TtsConfigCollector(this@CharacterLibraryViewModel))
        }
        // 音色生成任务结束后清掉对应角色的编辑缓冲，显示新生成的音色
        viewModelScope.launch {
            // Shares the running flow with the cover collector above, but handles voice jobs.
            jobManager.running.collect(VoiceEditsCollector(this@CharacterLibraryViewModel))
        }
    }

    // ── 书籍简介 + 封面候选 picker ───────
    internal val _initSummary = MutableStateFlow("")
    val initSummary: StateFlow<String> = _initSummary.asStateFlow()
    internal val _initHighlights = MutableStateFlow("")
    val initHighlights: StateFlow<String> = _initHighlights.asStateFlow()

    /**
     * Paths from fileStorage.listBookCoverCandidates; each entry is passed as-is to selectCover.
     */
    internal val _coverCandidates = MutableStateFlow<List<String>>(emptyList())
    val coverCandidates: StateFlow<List<String>> = _coverCandidates.asStateFlow()
    internal val _coverPickerVisible = MutableStateFlow(false)
    val coverPickerVisible: StateFlow<Boolean> = _coverPickerVisible.asStateFlow()

    /** 正在把候选设为封面（防止重复点击）。 */
    private val _coverSelecting = MutableStateFlow(false)
    /**
     * Stays true from the start of selectCover until the storage and repository calls return.
     */
    val coverSelecting: StateFlow<Boolean> = _coverSelecting.asStateFlow()

    /**
     * 书籍初始化：按 [options] 勾选的内容（全书分析 / 候选封面 / 角色立绘）入队 [MacJob.GenerateBookCover]。
     */
    fun generateBookCover(options: BookInitializationOptions = BookInitializationOptions()) {
        // Without a book there is no job key to enqueue under, so the call does nothing.
        if (bookId.isEmpty()) return
        // With nothing selected, no job is enqueued; only the hint is shown.
        if (!options.hasSelection) {
            _toast.value = "请至少选择一项初始化内容"
            return
        }
        // The character and image limits are copied into the job now, so later slider changes do
        // not alter a queued job.
        val result = jobManager.enqueue(
            MacJob.GenerateBookCover(bookId, bookTitle, _maxCharacters.value, _imagesPerChar.value, options)
        )
        // Lists the chosen parts in a fixed order: with analysis and covers selected the label
        // reads "全书分析、候选封面".
        val parts = buildList {
            if (options.analyzeBook) add("全书分析")
            if (options.generateCovers) add("候选封面")
            if (options.generateCharacterImages) add("角色立绘")
        }
        feedback(result, "初始化《$bookTitle》：${parts.joinToString("、")}")
    }

    /** 关闭选择器，只重新生成候选封面。 */
    fun regenerateCover() {
        // Closed first so the picker does not keep showing the old candidates while new ones are
        // generated.
        _coverPickerVisible.value = false
        generateBookCover(BookInitializationOptions(false, true, false))
    }

    fun openCoverPicker() {
        viewModelScope.launch {
            // Re-reads storage every time instead of trusting coverCandidates, so files written
            // since the last refresh are shown.
            val list = fileStorage.listBookCoverCandidates(bookId)
            _coverCandidates.value = list
            if (list.isEmpty()) {
                _toast.value = "还没有封面候选，请先勾选“候选封面”生成"
            } else {
                _coverPickerVisible.value = true
            }
        }
    }

    fun dismissCoverPicker() { _coverPickerVisible.value = false }

    /** 把候选图转为正式封面并写回本书。 */
    fun selectCover(path: String) {
        // Ignores taps while an earlier selection is still being saved.
        if (_coverSelecting.value) return
        viewModelScope.launch {
            _coverSelecting.value = true
            // If promotion fails, the error goes to voiceError, the flag is reset and the book
            // record is left untouched.
            val cover = fileStorage.promoteCandidateToCover(path, bookId).getOrElse {
                _voiceError.value = it.message ?: "保存封面失败"
                _coverSelecting.value = false
                return@launch
            }
            // Runs only after the candidate has been promoted; the picker closes only when the
            // book update also succeeds.
            bookRepository.setBookCover(bookId, cover)
                .onSuccess {
                    _toast.value = "已设为封面"
                    _coverPickerVisible.value = false
                }
                .onFailure { _voiceError.value = it.message ?: "设置封面失败" }
            // Reset on both success and failure of setBookCover, so the picker stays usable after
            // an error.
            _coverSelecting.value = false
        }
    }

    // ── 任务键（与 MacJobManager 中的任务 key 对应）────────
    fun analyzeKey() = "analyze:$bookId"
    /**
     * These prefixes must stay the same as those MacJobManager uses, or the status flows never
     * match a job.
     */
    fun allKey() = "all:$bookId"
    fun voicesAllKey() = "voicesAll:$bookId"
    fun attrBookKey() = "attrbook:$bookId"
    fun prevoiceKey() = "prevoicebook:$bookId"
    fun bookCoverKey() = "bookcover:$bookId"

    /** 一键生成本书角色库。 */
    fun generateAll() {
        // Uses the same clamped limits as generateBookCover; the queue result chooses the toast
        // through feedback.
        if (bookId.isEmpty()) return
        feedback(
            jobManager.enqueue(MacJob.GenerateAll(bookId, bookTitle, _maxCharacters.value, _imagesPerChar.value)),
            "一键生成《$bookTitle》角色库"
        )
    }

    /** 全本说话人预划分。 */
    fun attributeBook() {
        if (bookId.isEmpty()) return
        // Its progress is shown by attrBookStatus, whose key is "attrbook:<bookId>".
        feedback(jobManager.enqueue(MacJob.AttributeBook(bookId, bookTitle)), "全本预划分角色《$bookTitle》")
    }

    /** 全本预生成语音。 */
    fun pregenVoiceBook() {
        if (bookId.isEmpty()) return
        // Progress appears in prevoiceStatus under "prevoicebook:<bookId>".
        feedback(jobManager.enqueue(MacJob.PregenVoiceBook(bookId, bookTitle)), "全本预生成语音《$bookTitle》")
    }

    /** 先清掉已预生成的语音，再重新入队全本预生成。 */
    fun regenVoiceBook() {
        if (bookId.isEmpty()) return
        // The cache is cleared on the IO dispatcher and only then is the job enqueued, so the new
        // pregen run is not queued while the old audio files are still present.
        viewModelScope.launch {
            withContext(Dispatchers.IO) { fileStorage.clearBookAudioCache(bookId) }
            pregenVoiceBook()
        }
    }

    /** 入队角色分析；结果由 [analyzeStatus] 观察，不在此阻塞。 */
    fun analyze() {
        if (bookId.isEmpty()) return
        // Only the character limit goes with this job; the image count does not.
        feedback(jobManager.enqueue(MacJob.Analyze(bookId, bookTitle, _maxCharacters.value)), "分析《$bookTitle》角色")
    }

    /** 单角色立绘：入队 [MacJob.GenerateImages]，不阻塞本页。 */
    fun generateImages(characterId: String) {
        // An id missing from the loaded list returns silently, because the job needs the
        // character's name.
        val name = _characters.value.find { it.id == characterId }?.name ?: return
        feedback(jobManager.enqueue(MacJob.GenerateImages(characterId, bookId, name, _imagesPerChar.value)), "生成立绘 · $name")
    }

    /** 单角色 AI 生成音色：入队只含该角色的 [MacJob.GenerateVoices]。 */
    fun aiGenerateVoice(id: String) {
        if (bookId.isEmpty()) return
        // Passes a one-id list, while generateAllVoices passes null for the whole book. The label
        // falls back to "角色" when the id is not in the list.
        feedback(jobManager.enqueue(MacJob.GenerateVoices(bookId, listOf(id), true, "AI 生成音色 · ${_characters.value.find { it.id == id }?.name ?: "角色"}")),
            "AI 生成音色 · ${_characters.value.find { it.id == id }?.name ?: "角色"}")
    }

    /** 为本书全部角色生成音色。 */
    fun generateAllVoices() {
        if (bookId.isEmpty()) return
        // A null character list selects every character of the book.
        feedback(jobManager.enqueue(MacJob.GenerateVoices(bookId, null, false, "生成语音角色库")), "生成语音角色库")
    }

    /** 取消排队中的任务。 */
    fun cancelPending(key: String) { jobManager.cancelPending(key); _toast.value = "已取消排队任务" }

    /** 停止正在跑的任务。 */
    fun cancelRunning(key: String) {
        // The toast is set without waiting, so it only says that stopping has been requested.
        jobManager.cancelRunning(key)
        _toast.value = "正在停止…"
    }

    // ── 角色音色 ─────────────────────
    private val _previewingId = MutableStateFlow<String?>(null)
    /**
     * Id of the character whose preview is being synthesized or played; null when idle.
     */
    val previewingId: StateFlow<String?> = _previewingId.asStateFlow()
    /** 保存中的角色 id（按钮置灰防重复保存）。 */
    private val _savingId = MutableStateFlow<String?>(null)
    /**
     * Non-null while a save is in progress; saveVoice returns at once while it is set.
     */
    val savingId: StateFlow<String?> = _savingId.asStateFlow()
    /**
     * Shared error channel for previews, saves, playback and cover selection; the UI clears it
     * with clearVoiceError.
     */
    internal val _voiceError = MutableStateFlow<String?>(null)
    val voiceError: StateFlow<String?> = _voiceError.asStateFlow()
    /** 按角色朗读旁白的开关，与 TTS 配置同步。 */
    internal val _perCharNarration = MutableStateFlow(false)
    val perCharNarration: StateFlow<Boolean> = _perCharNarration.asStateFlow()
    /** 当前 TTS 提供商，决定试听是否占用本机 AI 服务、换种子是否有效。 */
    internal val _ttsProvider = MutableStateFlow(TTSProvider.FASTER_QWEN)
    val ttsProvider: StateFlow<TTSProvider> = _ttsProvider.asStateFlow()

    fun clearVoiceError() { _voiceError.value = null }

    /** 音色编辑缓冲（id→文本），试听/保存用。 */
    internal val _voiceEdits = MutableStateFlow<Map<String, String>>(emptyMap())
    val voiceEdits: StateFlow<Map<String, String>> = _voiceEdits.asStateFlow()

    fun onVoiceEdited(id: String, text: String) {
        // Replaces the map with a new copy, because a StateFlow does not emit when the same map
        // instance is changed in place.
        _voiceEdits.value = _voiceEdits.value.toMutableMap().apply { put(id, text) }
    }

    /**
     * Unsaved edit first, then the character's stored voice, then an empty string.
     */
    private fun currentVoiceText(id: String): String =
        _voiceEdits.value[id] ?: _characters.value.find { it.id == id }?.voice.orEmpty()

    /** 试听角色当前音色，种子取角色的 voiceSeed。 */
    fun previewVoice(id: String) = doPreview(id, null)

    /** 试听核心：[seedOverride] 非空时用该种子代替角色已存的种子。 */
    private fun doPreview(id: String, seedOverride: Int?) {
        // One preview at a time, narrator's included, since both share the single player.
        if (_previewingId.value != null || _narratorPreviewing.value) return
        // 试听要占用本机 AI 服务，队列忙时先拦下
        if (previewUsesLocalAi() && (jobManager.running.value != null || jobManager.pending.value.isNotEmpty())) {
            // The check uses the provider from the collected setting; see previewUsesLocalAi for
            // which ones count as local.
            _toast.value = "正在处理其他任务，试听需要占用本机 AI 服务，请等队列空了再试"
            return
        }
        val text = currentVoiceText(id).trim()
        // An explicit seed from rerollVoiceSeed wins; otherwise the stored seed is used, and 0
        // when none is found.
        val voiceSeed = seedOverride ?: (_characters.value.find { it.id == id }?.voiceSeed ?: 0)
        viewModelScope.launch {
            _voiceError.value = null
            // Set before any await, so a second tap is rejected by the guard above.
            _previewingId.value = id
            try {
                // Saves the edited description first, so a preview also stores text the user has
                // not explicitly saved.
                persistVoiceDescriptionIfChanged(id, text)
                val baseCfg = settingsRepository.getTTSConfig().getOrNull() ?: TTSConfig()
                // The stored configuration is copied with only provider, voice and seed changed,
                // so other TTS settings still apply to the preview.
                val previewProvider = previewProviderFor(baseCfg.provider)
                val cfg = baseCfg.copy(
                    provider = previewProvider, voice = text, seed = voiceSeed
                )
                // On success the flag stays set until playback completes or fails; playWav's
                // callback clears it.
                ttsService.synthesize(SAMPLE_TEXT, cfg)
                    .onSuccess { bytes -> playWav(bytes) { _previewingId.value = null } }
                    .onFailure {
                        _voiceError.value = it.message ?: "试听失败"
                        _previewingId.value = null
                    }
            } catch (e: Exception) {
                // Catches errors thrown outside the returned Result, such as in loading the
                // configuration or in playWav, and clears the preview flag.
                _voiceError.value = e.message ?: "试听失败"
                _previewingId.value = null
            }
        }
    }

    /** 为角色换新的音色种子，并用新种子自动试听。 */
    fun rerollVoiceSeed(id: String) {
        // Only a character preview blocks a reroll; the queue and provider checks follow.
        if (_previewingId.value != null) return
        // 按描述定嗓音的提供商换种子无效，提示用户改描述
        if (!seedControlsVoice()) {
            _toast.value = "当前提供商按音色描述定嗓音，换种子无效；请直接修改音色描述后试听"
            return
        }
        // Rerolling previews at once, so the queue must be empty in any case.
        if (jobManager.running.value != null || jobManager.pending.value.isNotEmpty()) {
            _toast.value = "正在处理其他任务，请等队列空了再重新生成音色"
            return
        }
        viewModelScope.launch {
            _voiceError.value = null
            // The repository returns the new seed; it is passed straight to doPreview so the
            // preview does not wait for the character list to re-emit with the updated seed.
            characterRepository.rerollVoiceSeed(id)
                .onSuccess { newSeed ->
                    _toast.value = "已换新音色，正在试听…"
                    // doPreview runs its own guards again, so a narrator preview or a queue filled
                    // meanwhile still stops it.
                    doPreview(id, newSeed)
                }
                .onFailure { _voiceError.value = it.message ?: "重新生成音色失败" }
        }
    }

    /** 保存音色（写入 Character.voice）。 */
    fun saveVoice(id: String) {
        // One save at a time across all characters.
        if (_savingId.value != null) return
        val text = currentVoiceText(id).trim()
        viewModelScope.launch {
            _savingId.value = id
            _voiceError.value = null
            try {
                characterRepository.setCharacterVoice(id, text)
                    .onSuccess { _voiceEdits.value = _voiceEdits.value - id; _toast.value = "已保存音色" }
                    .onFailure { _voiceError.value = it.message ?: "保存失败" }
            } catch (e: Exception) {
                _voiceError.value = e.message ?: "保存失败"
            } finally {
                // Always cleared, so a failure does not leave the save button disabled.
                _savingId.value = null
            }
        }
    }

    // ── 旁白音色 ─────────────────────────────────────────────────────────────────────
    internal val _narratorVoiceSaved = MutableStateFlow("")
    /**
     * Null means there is no unsaved narrator edit.
     */
    private val _narratorEdit = MutableStateFlow<String?>(null)
    /** 旁白描述：有未保存的编辑时显示编辑内容，否则显示已保存的描述。 */
    val narratorVoiceText: StateFlow<String> = combine(_narratorEdit, _narratorVoiceSaved) { edit, saved -> pickNarratorVoice(edit, saved) ?: saved }
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")
    /**
     * Narrator seed from the TTS configuration, replaced locally by rerollNarratorSeed.
     */
    internal val _narratorSeed = MutableStateFlow(0)
    val narratorSeed: StateFlow<Int> = _narratorSeed.asStateFlow()
    private val _narratorPreviewing = MutableStateFlow(false)
    val narratorPreviewing: StateFlow<Boolean> = _narratorPreviewing.asStateFlow()

    fun onNarratorEdited(text: String) { _narratorEdit.value = text }

    /** 切换按角色朗读旁白，并写回 TTS 配置。 */
    fun setPerCharacterNarration(on: Boolean) {
        // The local flag changes at once; the configuration write happens afterwards and its
        // result is not checked.
        _perCharNarration.value = on
        viewModelScope.launch {
            val cfg = settingsRepository.getTTSConfig().getOrNull() ?: TTSConfig()
            settingsRepository.saveTTSConfig(cfg.copy(perCharacterNarration = on))
        }
    }

    /** 试听旁白音色；描述为空时用默认旁白描述。 */
    fun previewNarrator() {
        // Shares the single player with character previews, so either one blocks the other.
        if (_narratorPreviewing.value || _previewingId.value != null) return
        if (previewUsesLocalAi() && (jobManager.running.value != null || jobManager.pending.value.isNotEmpty())) {
            _toast.value = "正在处理其他任务，试听需要占用本机 AI 服务，请等队列空了再试"
            return
        }
        val text = (_narratorEdit.value ?: _narratorVoiceSaved.value).trim()
        viewModelScope.launch {
            _voiceError.value = null
            _narratorPreviewing.value = true
            try {
                // Unlike the character version, a blank description is also saved when it differs
                // from the stored one.
                persistNarratorDescriptionIfChanged(text)
                val baseCfg = settingsRepository.getTTSConfig().getOrNull() ?: TTSConfig()
                val previewProvider = previewProviderFor(baseCfg.provider)
                // Blank text falls back to a fixed default narrator description for the synthesis
                // only; it is not saved.
                val description = text.ifBlank { "沉稳中性的旁白嗓音，语速适中，吐字清晰" }
                val cfg = baseCfg.copy(
                    provider = previewProvider, voice = description, seed = _narratorSeed.value
                )
                ttsService.synthesize(SAMPLE_TEXT, cfg)
                    .onSuccess { bytes -> playWav(bytes) { _narratorPreviewing.value = false } }
                    .onFailure {
                        _voiceError.value = it.message ?: "试听失败"
                        _narratorPreviewing.value = false
                    }
            } catch (e: Exception) {
                _voiceError.value = e.message ?: "试听失败"
                _narratorPreviewing.value = false
            }
        }
    }

    /** 为旁白换新的随机种子，保存后自动试听。 */
    fun rerollNarratorSeed() {
        // Only checks the narrator flag; the later previewNarrator call also checks for a
        // character preview.
        if (_narratorPreviewing.value) return
        if (!seedControlsVoice()) {
            _toast.value = "当前提供商按音色描述定嗓音，换种子无效；请直接修改旁白描述后试听"
            return
        }
        if (jobManager.running.value != null || jobManager.pending.value.isNotEmpty()) {
            _toast.value = "正在处理其他任务，请等队列空了再换音色"
            return
        }
        // Upper bound is exclusive, so the seed is between 1 and Int.MAX_VALUE - 1 and never 0.
        val newSeed = Random.nextInt(1, Int.MAX_VALUE)
        // Updated before the save, so the UI shows the new seed even while the write is in
        // progress.
        _narratorSeed.value = newSeed
        viewModelScope.launch {
            val cfg = settingsRepository.getTTSConfig().getOrNull() ?: TTSConfig()
            settingsRepository.saveTTSConfig(cfg.copy(narratorSeed = newSeed))
            _toast.value = "已换新旁白音色，正在试听…"
            // Called after the save completes, so the preview reads the configuration containing
            // the new seed.
            previewNarrator()
        }
    }

    /** 保存旁白描述到 TTS 配置。 */
    fun saveNarratorVoice() {
        // Trimmed before saving; with no edit this saves the current saved text again.
        val text = (_narratorEdit.value ?: _narratorVoiceSaved.value).trim()
        viewModelScope.launch {
            val cfg = settingsRepository.getTTSConfig().getOrNull() ?: TTSConfig()
            settingsRepository.saveTTSConfig(cfg.copy(narratorVoice = text))
            _narratorVoiceSaved.value = text
            // Clearing the edit makes narratorVoiceText show the saved value again.
            _narratorEdit.value = null
            _toast.value = "已保存旁白音色"
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Releases the player so that playback stops and its native resources are freed when the
        // screen's ViewModel goes away.
        releasePlayer()
    }

    // ── 内部 ──────────────────────────────────────────────────────────────────────

    private suspend fun playWav(bytes: ByteArray, onComplete: () -> Unit) {
        // The file name is fixed, so each preview overwrites the previous file in the app cache
        // directory.
        val f = withContext(Dispatchers.IO) {
            val ext = audioExtensionOf(bytes)
            File(appContext.cacheDir, "voice_preview.$ext").apply { writeBytes(bytes) }
        }
        // Stops and frees any earlier player before the new one takes the shared field.
        releasePlayer()
        try {
            val player = MediaPlayer()
            mediaPlayer = player
            player.apply {
                setDataSource(f.absolutePath)
                // Both listeners release the player and call onComplete, which clears the preview
                // flag.
                setOnCompletionListener { releasePlayer(); onComplete() }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener and onComplete runs once.
                setOnErrorListener { _, _, _ -> releasePlayer(); _voiceError.value = "音频播放失败"; onComplete(); true }
                // prepare() is the synchronous variant, so it returns only once the file is ready
                // to play.
                prepare()
                start()
            }
        } catch (e: Exception) {
            // Setup failures release the half-built player and still clear the preview flag
            // through onComplete.
            releasePlayer()
            _voiceError.value = e.message ?: "音频播放失败"
            onComplete()
        }
    }

    /** 试听只走这几个提供商，其余回落到 FASTER_QWEN。 */
    private fun previewProviderFor(selected: TTSProvider): TTSProvider = when (selected) {
        // Example: a stored provider outside these three is previewed with FASTER_QWEN instead.
        TTSProvider.FASTER_QWEN, TTSProvider.MAC_TTS, TTSProvider.DASHSCOPE_QWEN -> selected
        else -> TTSProvider.FASTER_QWEN
    }

    /** 试听是否需要占用本机 AI 服务。 */
    private fun previewUsesLocalAi(): Boolean = when (previewProviderFor(_ttsProvider.value)) {
        // DASHSCOPE_QWEN is the only preview provider that returns false; every provider mapped to
        // FASTER_QWEN counts as local.
        TTSProvider.FASTER_QWEN, TTSProvider.MAC_TTS -> true
        else -> false
    }

    /** 只有 FASTER_QWEN 由种子决定嗓音。 */
    private fun seedControlsVoice(): Boolean = _ttsProvider.value == TTSProvider.FASTER_QWEN

    /** 试听前把改过的非空角色音色描述写回；写成功后清掉该角色的编辑缓冲。 */
    private suspend fun persistVoiceDescriptionIfChanged(id: String, text: String) {
        // A blank edit is never saved; the preview runs with it as typed.
        if (text.isBlank()) return
        val saved = _characters.value.find { it.id == id }?.voice?.trim()
        // Compared with the trimmed stored voice, so whitespace-only differences do not cause a
        // write.
        if (text == (saved ?: "")) return
        // A failed write is ignored and the preview still runs with the edited text; the buffer is
        // kept so the edit is not lost.
        runCatching { characterRepository.setCharacterVoice(id, text).getOrThrow() }
            .onSuccess { _voiceEdits.value = _voiceEdits.value - id }
    }

    /** 试听前把改过的旁白描述写回 TTS 配置。 */
    private suspend fun persistNarratorDescriptionIfChanged(text: String) {
        // Compares the already-trimmed text with the trimmed stored value; equal text skips the
        // write.
        if (text == _narratorVoiceSaved.value.trim()) return
        val cfg = settingsRepository.getTTSConfig().getOrNull() ?: TTSConfig()
        // Failures are ignored and the edit is kept; the preview continues either way.
        runCatching { settingsRepository.saveTTSConfig(cfg.copy(narratorVoice = text)) }
            .onSuccess {
                _narratorVoiceSaved.value = text
                _narratorEdit.value = null
            }
    }

    /** 按文件头判断扩展名：OggS → ogg，RIFF → wav，ID3 或 MPEG 帧同步 → mp3，其余按 ogg。 */
    private fun audioExtensionOf(bytes: ByteArray): String {
        // Fewer than four bytes cannot be checked, so the default "ogg" is used.
        if (bytes.size < 4) return "ogg"
        val b0 = bytes[0]
        val b1 = bytes[1]
        return when {
            // Checks ASCII header bytes in order; the first match wins.
            b0 == 'O'.code.toByte() && b1 == 'g'.code.toByte() &&
                bytes[2] == 'g'.code.toByte() && bytes[3] == 'S'.code.toByte() -> "ogg"
            // Example: a WAV file begins with "RIFF", so it gets "wav".
            b0 == 'R'.code.toByte() && b1 == 'I'.code.toByte() &&
                bytes[2] == 'F'.code.toByte() && bytes[3] == 'F'.code.toByte() -> "wav"
            (b0 == 'I'.code.toByte() && b1 == 'D'.code.toByte() && bytes[2] == '3'.code.toByte()) ||
                ((b0.toInt() and 0xFF) == 0xFF && (b1.toInt() and 0xE0) == 0xE0) -> "mp3"
            else -> "ogg"
        }
    }

    /**
     * Safe to call repeatedly: with no player it just assigns null, and an exception from release
     * is ignored.
     */
    private fun releasePlayer() {
        // The field is cleared even if release throws, so a later playWav never reuses a released
        // player.
        try { mediaPlayer?.release() } catch (_: Exception) {}
        mediaPlayer = null
    }

    companion object {
        const val ALL_VOICES = "__all_voices__"

        /** 试听用的示例句。 */
        private const val SAMPLE_TEXT = "你好，我们又见面了。这是我说话的声音，请多指教。"
    }
}
