package com.solvolix.app.service

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.util.Log
import com.solvolix.app.domain.model.SceneImage
import com.solvolix.app.domain.repository.CharacterRepository
import com.solvolix.app.domain.usecase.AnalyzeBookCharactersUseCase
import com.solvolix.app.domain.usecase.BookInitResult
import com.solvolix.app.domain.usecase.BookPreloadUseCase
import com.solvolix.app.domain.usecase.GenerateBookCoverUseCase
import com.solvolix.app.domain.usecase.GenerateCharacterImagesUseCase
import com.solvolix.app.domain.usecase.GenerateSceneImageUseCase
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Mac 式静默后台任务管理器：
 * - 传入一个 MacJob，自动进队列 → 开工；
 * - 执行中 App 可切后台、可退出页面再回来，UI 读 [log] / [running] / [outcomes] 还原进度；
 * - 前台服务 [AnalysisService] 仅保活。
 */
@Singleton
class MacJobManager @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val analyzeBookCharactersUseCase: AnalyzeBookCharactersUseCase,
    private val generateCharacterImagesUseCase: GenerateCharacterImagesUseCase,
    private val characterRepository: CharacterRepository,
    private val bookPreloadUseCase: BookPreloadUseCase,
    private val generateSceneImageUseCase: GenerateSceneImageUseCase,
    private val generateBookCoverUseCase: GenerateBookCoverUseCase
) {
    companion object {
        private const val TAG = "MacJobManager"
        /**
         * 6 × 60 × 60 × 1000 = 21,600,000 ms.
         */
        private const val WAKE_LOCK_TIMEOUT_MS = 6L * 60 * 60 * 1000L // 6h cap
    }

    // Job scope for the whole manager. SupervisorJob so one Worker crash does
    // not cancel the scope.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Running state — only one job executes at a time.
    private val _running = MutableStateFlow<RunningJob?>(null)
    val running: StateFlow<RunningJob?> = _running.asStateFlow()

    // Pending FIFO queue. Kept synchronised on this instance's monitor.
    private val _pending = MutableStateFlow<List<MacJob>>(emptyList())
    val pending: StateFlow<List<MacJob>> = _pending.asStateFlow()

    // Aggregated log (newest last). Capped to avoid unbounded growth.
    private val _log = MutableStateFlow<List<String>>(emptyList())
    val log: StateFlow<List<String>> = _log.asStateFlow()

    // Outcomes keyed by job.key so UI can surface last-run results. Overwritten
    // per key; at most one outcome per key is retained.
    private val _outcomes = MutableStateFlow<Map<String, JobOutcome>>(emptyMap())
    val outcomes: StateFlow<Map<String, JobOutcome>> = _outcomes.asStateFlow()

    // Scene-image ready / error events.
    private val _sceneImageReady = MutableSharedFlow<SceneImage>(extraBufferCapacity = 8)
    val sceneImageReady: SharedFlow<SceneImage> = _sceneImageReady.asSharedFlow()
    private val _sceneImageError = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val sceneImageError: SharedFlow<String> = _sceneImageError.asSharedFlow()

    // Book-init result keyed by bookId, and its error events.
    private val _bookInitReady = MutableSharedFlow<Pair<String, BookInitResult>>(extraBufferCapacity = 4)
    val bookInitReady: SharedFlow<Pair<String, BookInitResult>> = _bookInitReady.asSharedFlow()
    private val _bookCoverError = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val bookCoverError: SharedFlow<String> = _bookCoverError.asSharedFlow()

    // All mutable bookkeeping (running job / pending list / worker flag)
    // is serialised on this instance's monitor so UI clicks from the main thread
    // can't race with the worker loop.
    // Handle of the currently running job so it can be cancelled externally.
    // Only one Worker is ever running.
    @Volatile private var runningHandle: Job? = null
    // The key a user explicitly asked to stop; the worker maps the resulting
    // cancellation to JobOutcome.Paused(key) instead of recording a failure.
    @Volatile private var stopRequestedKey: String? = null

    /**
     * Not volatile; it is only read and written while holding this instance's monitor.
     */
    private var workerRunning = false

    private fun appendLog(msg: String) {
        val existing = _log.value
        // Keeps at most 200 entries. With 200 already present, the oldest is dropped and msg
        // becomes the 200th.
        _log.value = existing.takeLast(199) + msg // cap at 200
    }

    private fun voiceSegmentProgress(done: Int, total: Int, msg: String): Pair<Int, Int> {
        // A message such as "段 12/340" gives (12, 340). Any message without that pattern, or with
        // unparsable numbers, keeps the callback's own done/total.
        val m = Regex("""段\s+(\d+)/(\d+)""").find(msg) ?: return done to total
        val cur = m.groupValues.getOrNull(1)?.toIntOrNull() ?: return done to total
        val tot = m.groupValues.getOrNull(2)?.toIntOrNull() ?: return done to total
        return cur to tot
    }

    /** Enqueue a job; DUPLICATE if the same key is already running or pending. */
    fun enqueue(job: MacJob): EnqueueResult {
        val launch: Boolean
        val wasBusy: Boolean
        synchronized(this) {
            // The duplicate check runs before the stale outcome is cleared, so a rejected enqueue
            // leaves the previous result visible.
            _running.value?.job?.let { runningJob ->
                if (runningJob.key == job.key) return EnqueueResult.DUPLICATE
            }
            if (_pending.value.any { it.key == job.key }) return EnqueueResult.DUPLICATE
            // Computed before this job is added: STARTED only when nothing was running or queued.
            wasBusy = _running.value != null || _pending.value.isNotEmpty()
            // Clear stale outcome for this key so UI doesn't show old state.
            if (_outcomes.value.containsKey(job.key)) {
                _outcomes.value = _outcomes.value - job.key
            }
            _pending.value = _pending.value + job
            if (!workerRunning) {
                workerRunning = true
                launch = true
            } else {
                launch = false
            }
        }
        Log.i(TAG, "enqueue ${job.key}, launch=$launch, wasBusy=$wasBusy")
        // Called outside the lock; the workerRunning flag already keeps a second caller from
        // launching another worker.
        if (launch) launchWorker()
        return if (wasBusy) EnqueueResult.QUEUED else EnqueueResult.STARTED
    }

    /** Remove a pending job without affecting the currently running one. */
    fun cancelPending(key: String) {
        synchronized(this) {
            // Leaves the running job untouched. Use cancelRunning to stop it.
            _pending.value = _pending.value.filterNot { it.key == key }
        }
    }

    /**
     * Cancel the *running* job by key. The running Worker's coroutine is
     * cancelled, recorded as JobOutcome.Paused(key), and the worker
     * continues with whatever's next in the queue. No-op if `key` isn't the
     * current running job.
     */
    fun cancelRunning(key: String) {
        synchronized(this) {
            // Also purge any pending copies of the same key.
            _pending.value = _pending.value.filterNot { it.key == key }
            // Pending copies are purged even when the key is not the running job.
            if (_running.value?.job?.key != key) return
            // Set before cancelling so the worker, which reads it after join, records Paused
            // instead of a failure.
            stopRequestedKey = key
            runningHandle?.cancel(CancellationException("用户停止"))
        }
    }

    /** True if [key] is currently running or queued — used by UI to reflect per-row state. */
    fun isActive(key: String): Boolean {
        synchronized(this) {
            if (_running.value?.job?.key == key) return true
            return _pending.value.any { it.key == key }
        }
    }

    private fun launchWorker() {
        // Start the foreground service so the OS keeps the process alive once
        // the page is gone.
        startServiceSafely()
        scope.launch {
            // One lock covers the whole worker run, across every job it drains, not a single job.
            val wakeLock = acquireWakeLock()
            try {
                while (true) {
                    // Inside launch the bare `this` is the CoroutineScope, so the qualified
                    // receiver is needed to lock the same monitor that enqueue and cancelRunning
                    // use. Taking the head and clearing workerRunning under that lock means a job
                    // enqueued concurrently is either picked up here or starts a fresh worker,
                    // never neither.
                    val job = synchronized(this@MacJobManager) {
                        val pending = _pending.value
                        if (pending.isEmpty()) {
                            workerRunning = false
                            // Returning here still runs the finally below, so the wake lock is
                            // released when the queue drains.
                            return@launch
                        }
                        val head = pending.first()
                        _pending.value = pending.drop(1)
                        _running.value = RunningJob(head, "准备开始…", 0, 0)
                        head
                    }
                    var captured: JobOutcome? = null
                    // A child of the worker coroutine, so cancelling this handle stops only the
                    // current job while the loop goes on to the next one.
                    val handle = launch {
                        captured = runJob(job)
                    }
                    runningHandle = handle
                    handle.join()
                    runningHandle = null
                    // After a stop request runJob rethrows the cancellation, so isCancelled is
                    // true and captured stays null.
                    val outcome = if (handle.isCancelled) {
                        // If cancellation did not come from cancelRunning, the job's own key is
                        // used.
                        val key = stopRequestedKey ?: job.key
                        stopRequestedKey = null
                        JobOutcome.Paused(key)
                    } else {
                        // Guards against captured never being set even though the child completed
                        // normally.
                        captured ?: JobOutcome.Failed("执行异常：无结果")
                    }
                    // The outcome is written before running is cleared, under the monitor, so the
                    // UI never sees the job both missing from running and without an outcome.
                    synchronized(this@MacJobManager) {
                        _outcomes.value = _outcomes.value + (job.key to outcome)
                        _running.value = null
                    }
                }
            } finally {
                releaseWakeLock(wakeLock)
            }
        }
    }

    /**
     * Per-job execution. Maps exceptions to JobOutcome.Failed so the UI doesn't
     * need to know about exception hierarchies; cancellation is rethrown.
     */
    internal suspend fun runJob(job: MacJob): JobOutcome = try {
        when (job) {
            is MacJob.Analyze -> {
                val r = analyzeBookCharactersUseCase.execute(
                    bookId = job.bookId,
                    maxCharacters = job.maxCharacters
                ) { progressMessage ->
                    _running.value = RunningJob(job, progressMessage, 0, 0)
                    appendLog(progressMessage)
                }
                val list = r.getOrNull()
                val e = r.exceptionOrNull()
                when {
                    e != null -> JobOutcome.Failed(e.message ?: "分析失败")
                    // A successful but empty result is reported as a failure so the user is told
                    // to retry.
                    list.isNullOrEmpty() -> JobOutcome.Failed(
                        "分析跑完了，但没提取到角色。可能：文本太短 / LLM 没按要求返回 / 服务异常。可重试或换更长的书。"
                    )
                    else -> JobOutcome.Done("共 ${list.size} 个角色")
                }
            }
            is MacJob.GenerateAll -> {
                // Stage 1: 分析全书角色
                _running.value = RunningJob(job, "① 分析角色库…", 0, 0)
                val ar = analyzeBookCharactersUseCase.execute(
                    bookId = job.bookId,
                    maxCharacters = job.maxCharacters
                ) { msg ->
                    _running.value = RunningJob(job, "① 分析：$msg", 0, 0)
                    appendLog(msg)
                }
                val chars = ar.getOrNull()
                when {
                    // No stage after analysis runs when analysis fails or returns no characters.
                    ar.isFailure -> JobOutcome.Failed(ar.exceptionOrNull()?.message ?: "分析失败")
                    chars.isNullOrEmpty() -> JobOutcome.Failed("分析跑完了，但没提取到角色，已中止后续音色/立绘。")
                    else -> {
                        // Stage 2: 为每个已分析角色生成语音特点；失败不中止后续立绘
                        _running.value = RunningJob(job, "② 生成语音特点（共 ${chars.size} 个角色）…", 0, 0)
                        appendLog("开始生成语音特点（${chars.size} 个角色）…")
                        // A failure is only logged, so stages 3 and 4 still run. The final summary
                        // reports it as 音色失败.
                        val voicesResult = characterRepository.generateVoices(job.bookId, null, false)
                        voicesResult.exceptionOrNull()?.let { e ->
                            appendLog("音色生成失败：${e.message}（继续生成立绘）")
                        }

                        // Stage 3: 规划全部角色立绘分镜
                        _running.value = RunningJob(job, "③ 规划全部立绘分镜（${chars.size} 个）…", 0, chars.size)
                        appendLog("规划全部角色立绘分镜（${chars.size} 个，千问常驻）…")
                        characterRepository.planBookScenes(job.bookId, job.imagesPerChar) { done, total ->
                            _running.value = RunningJob(job, "③ 规划立绘分镜 $done/$total…", done, total)
                        }

                        // Stage 4: 批量生成立绘
                        _running.value = RunningJob(job, "④ 批量生成立绘（ComfyUI 常驻、不再换载）…", 0, chars.size)
                        appendLog("批量生成立绘（ComfyUI 常驻、不换载）…")
                        val br = characterRepository.generateBookImages(job.bookId, job.imagesPerChar) { done, total ->
                            _running.value = RunningJob(job, "④ 生成立绘 角色 $done/$total…", done, total)
                        }
                        // A failed image stage counts as 0 and the job still ends as Done. For
                        // example, 12 characters give "立绘成功 0/12".
                        val ok = br.getOrNull() ?: 0
                        val voiceTag = if (voicesResult.isSuccess) "音色完成" else "音色失败"
                        JobOutcome.Done("角色 ${chars.size} 个 · $voiceTag · 立绘成功 $ok/${chars.size}")
                    }
                }
            }
            is MacJob.GenerateImages -> {
                // The total starts at imagesPerChar until the use case reports its own total.
                _running.value = RunningJob(job, "正在规划场景…", 0, job.imagesPerChar)
                val r = generateCharacterImagesUseCase.execute(
                    characterId = job.characterId,
                    imagesPerChar = job.imagesPerChar
                ) { generated, total ->
                    _running.value = RunningJob(
                        job, "正在生成立绘 $generated / $total（每张约 1-3 分钟）", generated, total
                    )
                }
                val e = r.exceptionOrNull()
                if (e != null) JobOutcome.Failed(e.message ?: "生成立绘失败")
                else JobOutcome.Done("立绘已生成")
            }
            is MacJob.GenerateVoices -> {
                _running.value = RunningJob(job, "正在生成音色…", 0, 0)
                val r = characterRepository.generateVoices(
                    bookId = job.bookId,
                    onlyIds = job.onlyIds,
                    force = job.force
                )
                val e = r.exceptionOrNull()
                if (e != null) JobOutcome.Failed(e.message ?: "生成语音失败")
                else JobOutcome.Done("音色已生成 ${r.getOrNull()?.size ?: 0} 个")
            }
            is MacJob.AttributeChapter -> {
                _running.value = RunningJob(job, "正在标注本章说话人…", 0, 0)
                val r = characterRepository.attributeChapter(
                    bookId = job.bookId,
                    chapterIndex = job.chapterIndex,
                    chapterText = job.chapterText
                ) { msg ->
                    _running.value = RunningJob(job, msg, 0, 0)
                }
                val e = r.exceptionOrNull()
                if (e != null) JobOutcome.Failed(e.message ?: "分角色标注失败")
                else JobOutcome.Done("已生成 ${r.getOrNull()?.size ?: 0} 段")
            }
            is MacJob.AttributeBook -> {
                _running.value = RunningJob(job, "全本预划分角色…", 0, 0)
                val r = bookPreloadUseCase.attributeBook(job.bookId) { cur, total, msg ->
                    _running.value = RunningJob(job, msg, cur, total)
                }
                val e = r.exceptionOrNull()
                if (e != null) JobOutcome.Failed(e.message ?: "全本预划分角色失败")
                else JobOutcome.Done(r.getOrNull() ?: "全本预划分完成")
            }
            is MacJob.PregenVoiceBook -> {
                Log.i(TAG, "PregenVoiceBook start bookId=${job.bookId}, title=${job.bookTitle}")
                _running.value = RunningJob(job, "全本预生成语音…", 0, 0)
                val r = bookPreloadUseCase.pregenVoiceBook(job.bookId) { cur, total, msg ->
                    Log.i(TAG, "PregenVoiceBook progress $cur/$total $msg")
                    // The segment counters from the message text take precedence over cur/total
                    // when present.
                    val (sc, st) = voiceSegmentProgress(cur, total, msg)
                    _running.value = RunningJob(job, msg, sc, st)
                }
                val e = r.exceptionOrNull()
                if (e != null) {
                    Log.e(TAG, "PregenVoiceBook failed bookId=${job.bookId}: ${e.message}", e)
                    JobOutcome.Failed(e.message ?: "全本预生成语音失败")
                } else {
                    val s = r.getOrNull() ?: "全本预生成完成"
                    Log.i(TAG, "PregenVoiceBook done bookId=${job.bookId}: $s")
                    JobOutcome.Done(s)
                }
            }
            is MacJob.GenerateSceneImage -> {
                _running.value = RunningJob(job, "正在分析场景并生成插图…", 0, 0)
                val r = generateSceneImageUseCase.execute(
                    bookId = job.bookId,
                    chapterIndex = job.chapterIndex,
                    sourceText = job.sourceText,
                    contextText = job.contextText
                ) { msg ->
                    _running.value = RunningJob(job, msg, 0, 0)
                }
                // emit may suspend here if a collector's buffer is full, which holds the worker on
                // this job.
                r.fold(
                    onSuccess = { img ->
                        _sceneImageReady.emit(img)
                        JobOutcome.Done("场景图已生成")
                    },
                    onFailure = { e ->
                        val err = e.message ?: "场景图生成失败"
                        Log.e(TAG, "GenerateSceneImage failed: $err", e)
                        _sceneImageError.emit(err)
                        JobOutcome.Failed(err)
                    }
                )
            }
            is MacJob.GenerateBookCover -> {
                _running.value = RunningJob(job, "正在初始化书籍…", 0, 0)
                val r = generateBookCoverUseCase.execute(
                    bookId = job.bookId,
                    maxCharacters = job.maxCharacters,
                    imagesPerChar = job.imagesPerChar,
                    options = job.options
                ) { msg ->
                    _running.value = RunningJob(job, msg, 0, 0)
                }
                r.fold(
                    onSuccess = { result ->
                        _bookInitReady.emit(job.bookId to result)
                        JobOutcome.Done("已完成：${result.completedLabels.joinToString("、")}")
                    },
                    onFailure = { e ->
                        val err = e.message ?: "书籍初始化失败"
                        Log.e(TAG, "GenerateBookCover failed bookId=${job.bookId}: $err", e)
                        _bookCoverError.emit(err)
                        JobOutcome.Failed(err)
                    }
                )
            }
        }
    } catch (e: CancellationException) {
        // Rethrow so the worker can tell a stop request from a failure.
        throw e
    } catch (e: Exception) {
        Log.e(TAG, "runJob failed key=${job.key}: ${e.message}", e)
        JobOutcome.Failed(e.message ?: "任务失败")
    }

    private fun startServiceSafely() {
        runCatching {
            val intent = Intent(appContext, AnalysisService::class.java)
            // API 26 and above require startForegroundService for a service started in the
            // background. Any failure is swallowed by runCatching, and the worker runs regardless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                appContext.startForegroundService(intent)
            } else {
                appContext.startService(intent)
            }
        }
    }

    private fun stopServiceSafely() {
        runCatching {
            appContext.stopService(Intent(appContext, AnalysisService::class.java))
        }
    }

    /**
     * Acquire a partial CPU wake lock for the lifetime of a worker invocation,
     * so the device doesn't sleep during long jobs. Capped at
     * [WAKE_LOCK_TIMEOUT_MS] so a wedged job can never keep the CPU awake forever.
     */
    private fun acquireWakeLock(): PowerManager.WakeLock? = try {
        val pm = appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BookReader:macjob")
            .apply { setReferenceCounted(false); acquire(WAKE_LOCK_TIMEOUT_MS) }
    } catch (e: Exception) {
        // A missing wake lock does not stop the worker; releaseWakeLock accepts null.
        null
    }

    private fun releaseWakeLock(wakeLock: PowerManager.WakeLock?) {
        try {
            // The timeout may already have released the lock, so release is only attempted while
            // it is still held.
            wakeLock?.takeIf { it.isHeld }?.release()
        } catch (e: Exception) {
        }
    }
}

/** Состояние кнопки операции с ключом [key]: она выполняется, стоит в очереди
 *  или не запущена. */
fun jobActState(key: String, running: RunningJob?, pending: List<MacJob>): ActState = when {
    // Checked before the queue, so a key both running and queued shows RUNNING.
    running?.job?.key == key -> ActState.RUNNING
    pending.any { it.key == key } -> ActState.QUEUED
    else -> ActState.IDLE
}
