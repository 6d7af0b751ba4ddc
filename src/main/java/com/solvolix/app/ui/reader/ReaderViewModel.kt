/*
 * Holds the state of one open book for the reader screen and drives read-aloud, annotations,
 * find-and-replace and background jobs. loadBook must run first. It sets bookId, which many
 * methods need and return early without, restores the saved position and reading time, and then
 * publishes the content. Screen events update the chapter, page and paragraph position, and the
 * resume/pause pair accumulates reading time that saveProgress writes along with the position.
 * Chapter or content changes and finished reattribution jobs reload the current chapter's speaker
 * spans. A completion observer can chain read-aloud into the next chapter while
 * continueTtsAcrossChapters is true.
 */
package com.solvolix.app.ui.reader

import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solvolix.app.data.ai.MacImageService
import com.solvolix.app.data.ai.MacLLMService
import com.solvolix.app.data.storage.FileStorage
import com.solvolix.app.domain.model.Annotation
import com.solvolix.app.domain.model.BookContent
import com.solvolix.app.domain.model.SceneImage
import com.solvolix.app.domain.model.SpeakerSpan
import com.solvolix.app.domain.repository.AnnotationRepository
import com.solvolix.app.domain.repository.CharacterRepository
import com.solvolix.app.domain.repository.SceneImageRepository
import com.solvolix.app.domain.repository.SettingsRepository
import com.solvolix.app.domain.tts.TTSController
import com.solvolix.app.domain.tts.TTSState
import com.solvolix.app.domain.usecase.GetBookContentUseCase
import com.solvolix.app.domain.usecase.GetReadingProgressUseCase
import com.solvolix.app.domain.usecase.SaveBookContentUseCase
import com.solvolix.app.domain.usecase.SaveReadingProgressUseCase
import com.solvolix.app.service.EnqueueResult
import com.solvolix.app.service.MacJob
import com.solvolix.app.service.MacJobManager
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * 阅读器：书籍内容、阅读位置与时长、完结总结、批注、查找替换、说话人分段与朗读、场景图。
 */
@HiltViewModel
class ReaderViewModel @Inject constructor(
    private val getBookContentUseCase: GetBookContentUseCase,
    internal val saveReadingProgressUseCase: SaveReadingProgressUseCase,
    private val getReadingProgressUseCase: GetReadingProgressUseCase,
    private val saveBookContentUseCase: SaveBookContentUseCase,
    private val ttsController: TTSController,
    private val macImageService: MacImageService,
    private val macLLMService: MacLLMService,
    private val settingsRepository: SettingsRepository,
    private val characterRepository: CharacterRepository,
    private val jobManager: MacJobManager,
    private val fileStorage: FileStorage,
    private val sceneImageRepository: SceneImageRepository,
    internal val annotationRepository: AnnotationRepository,
) : ViewModel() {

    /**
     * Set only by loadBook. While it is null, saving, annotations, speaker spans, read-aloud and
     * job enqueueing all return without doing anything.
     */
    private var bookId: String? = null

    private val _bookContent = MutableStateFlow<BookContent?>(null)
    val bookContent: StateFlow<BookContent?> = _bookContent.asStateFlow()

    /**
     * Holds the failure message from loadBook, or a fallback text when the exception has none. A
     * failed load leaves bookContent unchanged.
     */
    private val _loadError = MutableStateFlow<String?>(null)
    val loadError: StateFlow<String?> = _loadError.asStateFlow()

    /**
     * Index into content.chapters. loadBook clamps a restored value into range, and goToChapter
     * ignores indices that are out of range.
     */
    internal val _currentChapterIndex = MutableStateFlow(0)
    val currentChapterIndex: StateFlow<Int> = _currentChapterIndex.asStateFlow()

    /** 本章第一个可见段落的下标（滚动模式恢复位置用）。 */
    internal val _currentPageOffset = MutableStateFlow(0)
    val currentPageOffset: StateFlow<Int> = _currentPageOffset.asStateFlow()

    /** 翻页模式下的章内页码。 */
    internal val _currentPageInChapter = MutableStateFlow(0)
    val currentPageInChapter: StateFlow<Int> = _currentPageInChapter.asStateFlow()

    internal val _annotations = MutableStateFlow<List<Annotation>>(emptyList())
    val annotations: StateFlow<List<Annotation>> = _annotations.asStateFlow()

    private val _completionSummary = MutableStateFlow<BookCompletionSummary?>(null)
    val completionSummary: StateFlow<BookCompletionSummary?> = _completionSummary.asStateFlow()

    private val _replaceTextState = MutableStateFlow<ReplaceTextState>(ReplaceTextState.Idle)
    val replaceTextState: StateFlow<ReplaceTextState> = _replaceTextState.asStateFlow()

    /**
     * The buffer of 8 lets tryEmit from non-suspending methods succeed while a collector is slow.
     * With no replay, messages sent while nothing collects are not kept.
     */
    private val _toastMessage = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val toastMessage: SharedFlow<String> = _toastMessage.asSharedFlow()

    /**
     * Filled by the collector started in init, which only passes events whose bookId matches the
     * loaded book.
     */
    internal val _imageReady = MutableSharedFlow<SceneImage>(extraBufferCapacity = 4)
    val imageReady: SharedFlow<SceneImage> = _imageReady.asSharedFlow()

    internal val _imageError = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val imageError: SharedFlow<String> = _imageError.asSharedFlow()

    /** 完结时间；未完结为 null。 */
    internal var completedAt: Long? = null

    /** 已保存的累计阅读时长（不含本次正在计时的一段）。 */
    internal var persistedReadingTimeMs: Long = 0L

    /** 本段阅读开始的时刻（elapsedRealtime）；暂停时为 null。 */
    private var sessionStartMs: Long? = null

    /** 朗读完一章后是否自动接着读下一章：整章朗读时为 true，停止朗读后为 false。 */
    internal var continueTtsAcrossChapters: Boolean = false

    /**
     * Exposed straight from the controller, so playback state does not pass through this
     * ViewModel.
     */
    val ttsState: StateFlow<TTSState> = ttsController.state

    private val _speakerSpans = MutableStateFlow<List<SpeakerSpan>>(emptyList())
    val speakerSpans: StateFlow<List<SpeakerSpan>> = _speakerSpans.asStateFlow()

    /** 本章已有缓存语音的句段下标。 */
    private val _cachedAudioSpans = MutableStateFlow<Set<Int>>(emptySet())
    val cachedAudioSpans: StateFlow<Set<Int>> = _cachedAudioSpans.asStateFlow()

    /** 本章的重新分段任务是否在跑或排队。 */
    val reattributing: StateFlow<Boolean> =
        combine(jobManager.running, jobManager.pending, _currentChapterIndex) { running, pending, index ->
            val key = attributeKey(index)
            // The job manager exposes one running job and a pending list. The current chapter
            // counts as reattributing when either of them holds a job whose key equals
            // attributeKey for that chapter. The flow starts eagerly, so a value is ready before
            // the screen subscribes.
            running?.job?.key == key || pending.any { it.key == key }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** 正在生成或排队的场景图数量。 */
    val inFlightImages: StateFlow<Int> =
        combine(jobManager.running, jobManager.pending) { running, pending -> InFlightImageCounter().count(running, pending) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    init {
        viewModelScope.launch { TtsCompletionObserver(ttsController.completionEvents, this@ReaderViewModel).observe() }
        viewModelScope.launch { ttsController.messages.collect { _toastMessage.emit(it) } }
        viewModelScope.launch {
            // bookId is read at each event, so after loadBook switches books, results for other
            // books are ignored.
            jobManager.sceneImageReady.filter { it.bookId == bookId }.collect(ImageReadyCollector(this@ReaderViewModel))
        }
        // Errors are not filtered by book, so every scene-image failure reaches this screen's
        // collector.
        viewModelScope.launch { jobManager.sceneImageError.collect(ImageErrorCollector(this@ReaderViewModel)) }
        // 换章、内容变化时重读本章的说话人分段
        viewModelScope.launch {
            // collectLatest cancels a load still in progress when the chapter or the content
            // changes again. Loading waits until the content is non-null.
            combine(_bookContent, _currentChapterIndex) { content, index -> content to index }
                .collectLatest { (content, index) -> if (content != null) loadSpeakerSpans(index) }
        }
        // 重新分段任务结束后重读
        viewModelScope.launch {
            // drop(1) skips the value a StateFlow hands each new collector, so only a later change
            // to false triggers a reload. That happens when a job for this chapter ends, or when
            // the chapter changes away from one being reattributed.
            reattributing.drop(1).filter { !it }.collect { loadSpeakerSpans(_currentChapterIndex.value) }
        }
    }

    fun loadBook(bookId: String) {
        // bookId is set before the coroutine starts, so calls made right after loadBook already
        // see it, even while the content is still loading.
        this.bookId = bookId
        viewModelScope.launch {
            // On failure, only loadError changes; the position, reading time and content are not
            // restored.
            val content = getBookContentUseCase.execute(bookId).getOrElse {
                _loadError.value = it.message ?: "书籍加载失败"
                return@launch
            }
            // A missing or failed progress read keeps the current values, which start at chapter
            // 0, page 0 and no reading time. A restored chapter is clamped into range: a saved
            // index 12 in a book of 10 chapters becomes 9, and with no chapters both bounds are 0.
            getReadingProgressUseCase.execute(bookId).getOrNull()?.let { progress ->
                _currentChapterIndex.value = progress.chapterIndex.coerceIn(0, (content.chapters.size - 1).coerceAtLeast(0))
                _currentPageOffset.value = progress.pageOffset
                _currentPageInChapter.value = progress.pageInChapter
                persistedReadingTimeMs = progress.totalReadingTimeMs
                completedAt = progress.completedAt
            }
            // Content is published after the position, so the speaker-span collector in init,
            // which waits for content, loads the restored chapter rather than chapter 0.
            _bookContent.value = content
            // A book finished earlier shows its completion summary again each time it is opened.
            completedAt?.let { _completionSummary.value = LoadBookSummaryTask(this@ReaderViewModel, it).run() }
        }
        viewModelScope.launch { BookAnnotationsLoader(this@ReaderViewModel, bookId).load() }
    }

    /** 跳到某一章的开头。 */
    fun goToChapter(index: Int) {
        // Before content loads, this does nothing.
        val chapters = _bookContent.value?.chapters ?: return
        if (index !in chapters.indices) return
        _currentChapterIndex.value = index
        // Both in-chapter positions reset, so the new chapter opens at its start in both page mode
        // and scroll mode.
        _currentPageInChapter.value = 0
        _currentPageOffset.value = 0
    }

    /** 屏幕报告当前页码与首个可见段落。 */
    fun updatePosition(pageInChapter: Int, pageOffset: Int) {
        // The values are stored as reported, without range checks, and are written by the next
        // saveProgress.
        _currentPageInChapter.value = pageInChapter
        _currentPageOffset.value = pageOffset
    }

    fun onReaderResumed() {
        // elapsedRealtime keeps running through device sleep and is not affected by changes to the
        // wall clock.
        sessionStartMs = SystemClock.elapsedRealtime()
    }

    fun onReaderPaused() {
        // Folds the running session into the persisted total before clearing its start. For
        // example, 60000 ms saved plus a session from elapsed 1000000 to 1030000 gives 90000 ms.
        persistedReadingTimeMs = currentReadingTimeMs()
        sessionStartMs = null
        saveProgress()
    }

    /** 累计阅读时长，含本次正在计时的一段。 */
    internal fun currentReadingTimeMs(): Long =
        persistedReadingTimeMs + (sessionStartMs?.let { SystemClock.elapsedRealtime() - it } ?: 0L)

    private fun saveProgress() {
        // Without a loaded book there is nothing to save.
        val id = bookId ?: return
        // 内容未载入时保存会用默认位置覆盖已存的进度
        if (_bookContent.value == null) return
        // The write runs in its own coroutine, so pausing does not wait for it to finish.
        viewModelScope.launch { SaveProgressTask(id, this@ReaderViewModel).run() }
    }

    /** 完结本书：记下完结时间、保存进度并展示总结。 */
    fun completeBook() {
        // The completion time uses the wall clock because it is a calendar moment, while reading
        // durations use elapsedRealtime.
        val now = System.currentTimeMillis()
        completedAt = now
        persistedReadingTimeMs = currentReadingTimeMs()
        // If a session is running, its start moves to now, so the time just folded into
        // persistedReadingTimeMs is not counted a second time.
        if (sessionStartMs != null) sessionStartMs = SystemClock.elapsedRealtime()
        _completionSummary.value = BookCompletionSummaryTask(this, now).run()
        saveProgress()
    }

    fun dismissCompletionSummary() {
        // This only hides the summary. completedAt is kept, so loadBook shows the summary again
        // next time.
        _completionSummary.value = null
    }

    internal fun buildCompletionSummary(finishedAt: Long, totalReadingTimeMs: Long): BookCompletionSummary {
        // Works with or without loaded content: missing content gives an empty title, a null
        // author and zero counts.
        val content = _bookContent.value
        // characterCount counts every non-whitespace character across all chapters, punctuation
        // included. annotationCount is the size of whatever annotation list has been loaded so
        // far.
        return BookCompletionSummary(
            bookTitle = content?.title.orEmpty(),
            author = content?.author,
            chapterCount = content?.chapters?.size ?: 0,
            characterCount = content?.chapters?.sumOf { c -> c.content.count { !it.isWhitespace() } } ?: 0,
            totalReadingTimeMs = totalReadingTimeMs,
            annotationCount = _annotations.value.size,
            finishedAt = finishedAt,
        )
    }

    fun addAnnotation(
        chapterIndex: Int,
        startPara: Int,
        startChar: Int,
        endPara: Int,
        endChar: Int,
        text: String,
        note: String,
    ) {
        // Positions are stored as given, as paragraph and character indices of the start and end;
        // nothing here checks their order or range.
        val id = bookId ?: return
        viewModelScope.launch {
            annotationRepository.addAnnotation(
                Annotation(
                    id = UUID.randomUUID().toString(), bookId = id, chapterIndex = chapterIndex,
                    startPara = startPara, startChar = startChar, endPara = endPara, endChar = endChar,
                    text = text, note = note, createdAt = System.currentTimeMillis()
                )
            )
            // The toast comes after the repository call, so it appears only if addAnnotation
            // returns without throwing.
            _toastMessage.emit("已添加批注")
        }
    }

    fun deleteAnnotations(ids: List<String>) {
        viewModelScope.launch { DeleteAnnotationsTask(ids, this@ReaderViewModel).run() }
    }

    /** 全书查找替换并保存为编辑副本。 */
    fun replaceText(find: String, replacement: String) {
        // Needs loaded content. An empty search string is rejected because it would match between
        // every character.
        val content = _bookContent.value ?: return
        if (find.isEmpty()) return
        // Saving is set synchronously, before the coroutine runs.
        _replaceTextState.value = ReplaceTextState.Saving
        viewModelScope.launch {
            var count = 0
            val chapters = content.chapters.map { chapter ->
                val hits = chapter.content.split(find).size - 1
                // Hits are counted as split pieces minus one. For example, aXbXc split on X gives
                // 3 pieces, so 2 hits; like replace, matches do not overlap.
                count += hits
                // Chapters without a hit are kept as the same objects.
                if (hits == 0) chapter else chapter.copy(content = chapter.content.replace(find, replacement))
            }
            // With no hit anywhere, nothing is saved and the error names the search text.
            if (count == 0) {
                _replaceTextState.value = ReplaceTextState.Error("未找到「$find」")
                return@launch
            }
            val edited = content.copy(chapters = chapters)
            // The in-memory content is replaced only after the edited copy saves. On failure the
            // reader keeps showing the old text.
            saveBookContentUseCase.execute(edited).fold(
                onSuccess = {
                    _bookContent.value = edited
                    _replaceTextState.value = ReplaceTextState.Success(count)
                },
                onFailure = { _replaceTextState.value = ReplaceTextState.Error(it.message ?: "保存失败") }
            )
        }
    }

    fun resetReplaceTextState() {
        _replaceTextState.value = ReplaceTextState.Idle
    }

    /** 朗读完本章后接着读下一章；已是最后一章则停止。 */
    internal fun continueReadingNextChapter() {
        // With no content, lastIndex falls back to -1, so any next index stops here. On the last
        // chapter the chain ends and the flag is cleared.
        val next = _currentChapterIndex.value + 1
        if (next > (_bookContent.value?.chapters?.lastIndex ?: -1)) {
            continueTtsAcrossChapters = false
            return
        }
        // goToChapter resets the position first, so startReadAloud then reads the new current
        // chapter from its start.
        goToChapter(next)
        startReadAloud()
    }

    /**
     * For bookId b1 and chapter 3 this gives attr:b1:3, the key that reattributing looks for among
     * running and pending jobs.
     */
    private fun attributeKey(chapterIndex: Int) = "attr:$bookId:$chapterIndex"

    private suspend fun loadSpeakerSpans(chapterIndex: Int) {
        val id = bookId ?: return
        // A missing attribution counts as no spans. The cache lookup is then skipped and the
        // cached set is emptied, so indices from the previous chapter never remain.
        val spans = characterRepository.getChapterAttribution(id, chapterIndex).orEmpty()
        _speakerSpans.value = spans
        _cachedAudioSpans.value = if (spans.isEmpty()) emptySet() else ttsController.cachedSpanIndices(
            spans, characterRepository.getCharacterVoiceMap(id), characterRepository.getCharacterSeedMap(id)
        )
    }

    /** 朗读本章（有说话人分段时按分段），读完自动接下一章。 */
    fun startReadAloud() {
        val id = bookId ?: return
        // Nothing happens when content is absent or the current index has no chapter.
        val chapter = _bookContent.value?.chapters?.getOrNull(_currentChapterIndex.value) ?: return
        continueTtsAcrossChapters = true
        viewModelScope.launch {
            // Attribution is fetched fresh from the repository rather than taken from
            // speakerSpans, and an empty list is passed when there is none.
            val spans = characterRepository.getChapterAttribution(id, chapter.index).orEmpty()
            ttsController.startReading(
                chapter.content, spans,
                characterRepository.getCharacterVoiceMap(id), characterRepository.getCharacterSeedMap(id)
            )
        }
    }

    fun pauseReadAloud() = ttsController.pause()

    fun resumeReadAloud() = ttsController.resume()

    fun stopReadAloud() {
        // Clearing the flag stops a later chapter completion from moving on to the next chapter.
        continueTtsAcrossChapters = false
        ttsController.stop()
    }

    /** 播放一个已有缓存语音的句段，播完不接着读。 */
    fun playCachedSpan(index: Int) {
        val id = bookId ?: return
        // index refers to the current chapter's speakerSpans, the same indices that
        // cachedAudioSpans holds. An unknown index is ignored.
        val span = _speakerSpans.value.getOrNull(index) ?: return
        continueTtsAcrossChapters = false
        viewModelScope.launch {
            ttsController.playSpan(
                span, characterRepository.getCharacterVoiceMap(id), characterRepository.getCharacterSeedMap(id)
            )
        }
    }

    /** 用 LLM 重新标注本章说话人（后台任务）。 */
    fun reattributeChapter() {
        val id = bookId ?: return
        val chapter = _bookContent.value?.chapters?.getOrNull(_currentChapterIndex.value) ?: return
        // Only a duplicate gets a toast here. STARTED and QUEUED show through reattributing
        // instead.
        if (jobManager.enqueue(MacJob.AttributeChapter(id, chapter.index, chapter.title, chapter.content)) == EnqueueResult.DUPLICATE) {
            _toastMessage.tryEmit("本章正在重新分段")
        }
    }

    /** 为选中的文字生成场景图（后台任务），生成好后经 [imageReady] 弹出。 */
    fun generateSceneImage(chapterIndex: Int, sourceText: String, contextText: String) {
        val id = bookId ?: return
        // The when covers every EnqueueResult, so each enqueue produces exactly one toast.
        val message = when (jobManager.enqueue(MacJob.GenerateSceneImage(id, chapterIndex, sourceText, contextText))) {
            EnqueueResult.STARTED -> "开始生成场景图"
            EnqueueResult.QUEUED -> "场景图已加入队列"
            EnqueueResult.DUPLICATE -> "这段文字的场景图正在生成"
        }
        _toastMessage.tryEmit(message)
    }
}
