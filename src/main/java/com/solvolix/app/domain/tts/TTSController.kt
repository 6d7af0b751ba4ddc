/*
 * Turns a chapter's text into per-sentence synthesis requests. It takes each segment's audio from
 * the on-disk cache or from TTSService and plays the segments one at a time, each through a new
 * MediaPlayer. Playing progress is published in state, and failures go to messages. All work runs
 * on the main dispatcher. Late results check playbackSessionId and the segment index, or the
 * player's identity, so they are dropped after stop, after a new session starts or after the
 * segment changes. pregenChapter uses the same segmenting and cache naming but only fills the
 * cache.
 */
package com.solvolix.app.domain.tts

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import androidx.core.content.ContextCompat
import com.solvolix.app.domain.model.SpeakerSpan
import com.solvolix.app.domain.repository.SettingsRepository
import com.solvolix.app.service.TTSPlaybackService
import java.io.File
import java.security.MessageDigest
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 朗读控制器（单例，阅读器、角色库、整本预生成与 [TTSPlaybackService] 共用）。
 *
 * 一章文本切成若干段（分角色模式下按说话人分段，各用角色音色与种子，旁白用旁白音色），
 * 逐段合成、缓存到 [TTSCacheStorage.persistentRoot] 下并按顺序播放；每段播完由 [SegmentAdvance]
 * 推进到下一段，全部播完后在 [completionEvents] 发出本次会话 id。
 */
class TTSController(
    private val context: Context,
    private val ttsService: TTSService,
    private val settingsRepository: SettingsRepository
) {

    /** 自动暂停的原因：只有同一原因的恢复才会继续播放。 */
    enum class AutomaticPauseReason {
        AUDIO_FOCUS_TRANSIENT
    }

    /**
     * Main.immediate keeps every field here on one thread. SupervisorJob stops a failed or
     * cancelled session job from cancelling the scope, so later sessions still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _state = MutableStateFlow<TTSState>(TTSState.Idle)
    val state: StateFlow<TTSState> = _state.asStateFlow()

    private val _preloadState = MutableStateFlow<TTSPreloadState>(TTSPreloadState.Idle)
    val preloadState: StateFlow<TTSPreloadState> = _preloadState.asStateFlow()

    /**
     * There is no replay, so an event emitted while nothing collects is lost. The buffer lets
     * tryEmit from non-suspending code succeed while a collector is slow, up to 4 pending events.
     */
    private val _completionEvents = MutableSharedFlow<Long>(extraBufferCapacity = 4)
    /** 连续朗读播完最后一段时发出会话 id（阅读器据此续读下一章）。 */
    val completionEvents: SharedFlow<Long> = _completionEvents.asSharedFlow()

    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    /** 给用户看的提示（暂停原因、失败原因）。 */
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    var currentConfig: TTSConfig? = null
        internal set
    /**
     * Listeners compare their own player with this field by identity, so callbacks from a released
     * player cannot act on the current one.
     */
    var mediaPlayer: MediaPlayer? = null
        internal set
    /**
     * Index into speechSegments. Together with playbackSessionId it forms the turn that
     * isCurrentPlaybackTurn checks before a late result is used.
     */
    var currentSegmentIndex: Int = 0
        internal set
    var speechSegments: List<TTSSynthesisRequest> = emptyList()
        internal set

    /**
     * Every stopPlayback increments this, so an id captured by a job or listener identifies
     * exactly one session.
     */
    private var playbackSessionId = 0L
    private var continuous = true
    private var isPaused = false
    /**
     * MediaPlayer may only be started or paused once it is prepared; this flag guards those calls
     * for the current player.
     */
    private var playerPrepared = false
    private var automaticPauseReason: AutomaticPauseReason? = null
    private var playbackJob: Job? = null

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        AudioFocusChangeAction(change, this).onFocusChange()
    }
    private var focusRequest: AudioFocusRequest? = null

    /** 开始朗读 [text]。设置里开了分角色朗读且给了 [attribution] 时按说话人分段朗读。 */
    fun startReading(
        text: String,
        attribution: List<SpeakerSpan> = emptyList(),
        voiceMap: Map<String, String> = emptyMap(),
        seedMap: Map<String, Int> = emptyMap()
    ) = startSession(text, attribution, voiceMap, seedMap, singleSpan = false)

    /** 用角色音色播放一个说话人句段（已缓存时直接播放），播完不发完成事件。 */
    fun playSpan(span: SpeakerSpan, voiceMap: Map<String, String>, seedMap: Map<String, Int>) =
        startSession(span.text, listOf(span), voiceMap, seedMap, singleSpan = true)

    private fun startSession(
        text: String,
        attribution: List<SpeakerSpan>,
        voiceMap: Map<String, String>,
        seedMap: Map<String, Int>,
        singleSpan: Boolean
    ) {
        // Ends any previous session first and bumps the id, so that session's pending synthesis,
        // player and callbacks can no longer advance.
        stopPlayback()
        val session = playbackSessionId
        continuous = !singleSpan
        _state.value = TTSState.Loading
        playbackJob = scope.launch {
            val cfg = settingsRepository.getTTSConfig().getOrElse {
                failReading("读取朗读设置失败：${it.message}")
                return@launch
            }
            // Reading settings suspends. If stop or another start ran in the meantime, the id has
            // moved on and this launch ends quietly.
            if (session != playbackSessionId) return@launch
            currentConfig = cfg
            // playSpan forces per-character narration, so the span's speaker voice is used even
            // when that setting is off.
            speechSegments = segmentsFor(
                text, attribution, voiceMap, seedMap,
                if (singleSpan) cfg.copy(perCharacterNarration = true) else cfg
            )
            currentSegmentIndex = 0
            // For example, text made only of punctuation or quotes gives no segments and ends in
            // an error instead of playing.
            if (speechSegments.isEmpty()) {
                failReading("本章没有可朗读的文本")
                return@launch
            }
            requestAudioFocus()
            ContextCompat.startForegroundService(context, Intent(context, TTSPlaybackService::class.java))
            synthesizeAndPlaySegment()
        }
    }

    fun pause() = pauseInternal(null, null)

    fun resume() {
        if (!isPaused) return
        isPaused = false
        automaticPauseReason = null
        requestAudioFocus()
        val player = mediaPlayer
        // A player still preparing, or a synthesis still running, starts its segment when ready.
        if (player == null && playbackJob?.isActive != true) {
            // Nothing is pending for the current segment, so it is taken from the cache or
            // synthesized again.
            synthesizeAndPlaySegment()
        } else {
            // A player that is not yet prepared is started by its prepared listener instead,
            // because isPaused is now false.
            if (player != null && playerPrepared) player.start()
            publishPlaying()
        }
    }

    /** 停止朗读（不发完成事件）。 */
    fun stop() {
        if (_state.value == TTSState.Idle && mediaPlayer == null) return
        stopPlayback()
        _state.value = TTSState.Idle
        stopPlaybackService()
    }

    /** [reason] 为 null 表示不会自动恢复的暂停；[message] 非空时提示给用户。 */
    fun pauseInternal(reason: AutomaticPauseReason?, message: String?) {
        // Only Playing or Loading can be paused; a second pause while Paused keeps the first
        // reason.
        if (_state.value !is TTSState.Playing && _state.value != TTSState.Loading) return
        isPaused = true
        automaticPauseReason = reason
        // A player that is not yet prepared is left alone; its prepared listener sees isPaused and
        // does not start it.
        mediaPlayer?.takeIf { playerPrepared && it.isPlaying }?.pause()
        _state.value = TTSState.Paused
        if (message != null) _messages.tryEmit(message)
    }

    /** 被打断时暂停（用户已手动暂停时不改原因）。 */
    fun pauseAutomatically(reason: AutomaticPauseReason, message: String, abandonFocus: Boolean) {
        // If playback is already paused, for example by the user, the existing reason stays, so
        // the end of an interruption cannot resume a manual pause.
        if (isPaused) return
        pauseInternal(reason, message)
        if (abandonFocus) abandonAudioFocus()
    }

    fun resumeAutomatically(reason: AutomaticPauseReason) {
        if (isPaused && automaticPauseReason == reason) resume()
    }

    fun abandonAudioFocus() {
        focusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
        focusRequest = null
    }

    fun isCurrentPlaybackTurn(sessionId: Long, segmentIndex: Int): Boolean =
        sessionId == playbackSessionId && segmentIndex == currentSegmentIndex

    /** 合成（或取缓存）当前段并播放。 */
    fun synthesizeAndPlaySegment() {
        val session = playbackSessionId
        val index = currentSegmentIndex
        val cfg = currentConfig ?: return
        val segment = speechSegments.getOrNull(index) ?: return
        // The previous segment's player is released before the next one is fetched, so at most one
        // player is held at a time.
        releasePlayer()
        // While paused, the state stays Paused; fetching still runs, and the prepared player waits
        // for resume.
        if (!isPaused) publishPlaying()
        playbackJob = scope.launch {
            // A failure is reported only if this is still the current turn; a stale failure is
            // dropped.
            val file = segmentAudio(segment, cfg).getOrElse {
                if (isCurrentPlaybackTurn(session, index)) failReading("朗读失败：${it.message}")
                return@launch
            }
            if (!isCurrentPlaybackTurn(session, index)) return@launch
            playFile(file, session, index)
        }
    }

    /** 最后一段播完：释放播放器、停前台服务，连续朗读时发完成事件。 */
    fun finishContinuousReading() {
        val session = playbackSessionId
        releasePlayer()
        abandonAudioFocus()
        _state.value = TTSState.Idle
        stopPlaybackService()
        if (continuous) _completionEvents.tryEmit(session)
    }

    /**
     * 预生成一章的分段音频（整本预生成用）：按说话人分段逐段合成并缓存，已缓存的段直接算成功。
     * 返回 (成功段数, 总段数, 失败段数)。
     */
    suspend fun pregenChapter(
        text: String,
        attribution: List<SpeakerSpan>,
        voiceMap: Map<String, String>,
        seedMap: Map<String, Int>,
        narrator: String,
        narratorSeed: Int,
        cfg: TTSConfig,
        onProgress: (Int, Int, String) -> Unit
    ): Result<Triple<Int, Int, Int>> = runCatching {
        // Segments are built from the given narrator and attribution directly, so unlike
        // segmentsFor, the per-character setting plays no part here.
        val segments = buildSegments(text, attribution, voiceMap, seedMap, narrator, narratorSeed)
        val total = segments.size
        // The counters are mutable boxes, so each segment's PregenHeartbeat receives the live
        // counts together with the progress callback.
        val done = Ref.IntRef()
        val failed = Ref.IntRef()
        _preloadState.value = TTSPreloadState.Running(0, total)
        // coroutineScope ties the heartbeat children to this call, so cancelling the caller
        // cancels them, and this call waits for them to finish.
        coroutineScope {
            for ((index, segment) in segments.withIndex()) {
                ensureActive()
                val preview = segment.text.take(20)
                val elapsed = Ref.IntRef()
                val heartbeat = launch { PregenHeartbeat(elapsed, onProgress, total, index, preview, done, failed).run(this) }
                // A segment that is already cached returns at once and counts as done.
                val result = segmentAudio(segment, cfg)
                heartbeat.cancel()
                if (result.isSuccess) done.element++ else failed.element++
                val status = if (result.isSuccess) "完成" else "失败：${result.exceptionOrNull()?.message}"
                // The processed count includes failures: with 10 segments, after 2 done and 1
                // failed, the callback gets 3 of 10.
                onProgress(processedCount(done, failed, total), total, "段 ${index + 1}/$total $status：$preview")
                _preloadState.value = TTSPreloadState.Running(processedCount(done, failed, total), total, segment.text)
            }
        }
        // The result is Success even when some segments failed; the returned triple (done, total,
        // failed) carries the failure count.
        _preloadState.value = TTSPreloadState.Success(total)
        Triple(done.element, total, failed.element)
    }.onFailure { _preloadState.value = TTSPreloadState.Error(it.message ?: "预生成失败") }

    /** 删除 [root] 下全部段音频文件，返回删除的文件数。 */
    fun clearTtsSegmentCache(root: File): Int =
        root.walkBottomUp().filter { it.isFile }.count { it.delete() }

    /** 在当前设置下已有缓存音频的句段下标（阅读器的说话人分段列表用）。 */
    suspend fun cachedSpanIndices(
        spans: List<SpeakerSpan>,
        voiceMap: Map<String, String>,
        seedMap: Map<String, Int>
    ): Set<Int> {
        val cfg = settingsRepository.getTTSConfig().getOrElse { return emptySet() }
        return withContext(Dispatchers.IO) {
            // A span counts only if every sentence segment it splits into has a non-empty file. A
            // span with no speakable text gives no segments, so it counts as cached.
            spans.indices.filter { i ->
                segmentsFor(spans[i].text, listOf(spans[i]), voiceMap, seedMap, cfg.copy(perCharacterNarration = true))
                    .all { segmentFile(it, cfg).length() > 0 }
            }.toSet()
        }
    }

    /**
     * With per-character narration off, the attribution is dropped and the whole text uses the
     * configured voice. A blank narrator voice becomes DEFAULT_NARRATOR_VOICE.
     */
    internal fun segmentsFor(
        text: String,
        attribution: List<SpeakerSpan>,
        voiceMap: Map<String, String>,
        seedMap: Map<String, Int>,
        cfg: TTSConfig
    ): List<TTSSynthesisRequest> = buildSegments(
        text,
        if (cfg.perCharacterNarration) attribution else emptyList(),
        voiceMap,
        seedMap,
        cfg.narratorVoice.ifBlank { DEFAULT_NARRATOR_VOICE },
        cfg.narratorSeed
    )

    /** 缓存文件名由服务、音色、种子、语速、音量与文本决定，朗读与预生成共用。 */
    internal fun segmentFile(segment: TTSSynthesisRequest, cfg: TTSConfig): File {
        // The segment's voice and seed override the settings' values, and a seed of 0 or less
        // means the settings' seed. Changing any listed field gives a new file name.
        val key = listOf(
            cfg.provider, segment.voice ?: cfg.voice, if (segment.seed > 0) segment.seed else cfg.seed,
            cfg.speed, cfg.volume, cfg.extModel, cfg.extVoice, segment.text
        ).joinToString("|")
        // SHA-256 gives 64 lowercase hex characters, so the file name has a fixed length for any
        // text.
        val digest = MessageDigest.getInstance("SHA-256").digest(key.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return File(File(TTSCacheStorage.persistentRoot(context), SEGMENTS_DIR), "$digest.audio")
    }

    private suspend fun segmentAudio(segment: TTSSynthesisRequest, cfg: TTSConfig): Result<File> {
        val file = withContext(Dispatchers.IO) { segmentFile(segment, cfg) }
        // A non-empty file is a cache hit; a missing or empty file leads to synthesis.
        if (file.length() > 0) return Result.success(file)
        // Sends a batch of one request. Its single result becomes the written file, and an
        // exception while writing becomes a failed Result.
        return ttsService.synthesizeBatch(listOf(segment), cfg).first().mapCatching { bytes ->
            withContext(Dispatchers.IO) {
                file.parentFile?.mkdirs()
                // Written under a temporary name first, so a half-written file is never taken for
                // a cached segment.
                val tmp = File(file.parentFile, file.name + ".tmp")
                tmp.writeBytes(bytes)
                tmp.renameTo(file)
            }
            file
        }
    }

    private fun playFile(file: File, session: Long, index: Int) {
        val player = MediaPlayer()
        mediaPlayer = player
        playerPrepared = false
        player.setAudioAttributes(audioAttributes)
        player.setOnPreparedListener {
            playerPrepared = true
            // Starts only if this is still the current player and nothing has paused it; a paused
            // player stays prepared until resume.
            if (mediaPlayer === player && !isPaused) {
                val volume = currentConfig?.volume ?: 1f
                player.setVolume(volume, volume)
                player.start()
            }
        }
        player.setOnCompletionListener {
            // Hands completion to SegmentAdvance together with the session, index and player
            // captured for this segment, running in the controller's main-thread scope.
            scope.launch { SegmentAdvance(this@TTSController, session, index, player).run() }
        }
        player.setOnErrorListener { _, what, extra ->
            if (mediaPlayer === player) failReading("音频播放失败（$what/$extra）")
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            true
        }
        // setDataSource or prepareAsync can throw at once, for example on an unreadable file, and
        // that ends the session with an error.
        try {
            player.setDataSource(file.absolutePath)
            player.prepareAsync()
        } catch (e: Exception) {
            failReading("音频播放失败：${e.message}")
        }
    }

    private fun publishPlaying() {
        val total = speechSegments.size
        // Progress counts the segments before the current one: at index 3 of 12 it is 0.25, so the
        // last segment shows 11/12, not 1.
        _state.value = TTSState.Playing(
            progress = if (total > 0) currentSegmentIndex.toFloat() / total else 0f,
            currentSegment = currentSegmentIndex,
            totalSegments = total,
            currentSentenceText = speechSegments.getOrNull(currentSegmentIndex)?.text
        )
    }

    private fun failReading(message: String) {
        // Playback stops before the Error state is set, which moves the session id on so no late
        // callback can advance it.
        stopPlayback()
        _state.value = TTSState.Error(message)
        _messages.tryEmit(message)
        stopPlaybackService()
    }

    /** 结束当前会话：之后到达的合成结果与播放完成回调都不再推进。 */
    private fun stopPlayback() {
        playbackSessionId++
        playbackJob?.cancel()
        playbackJob = null
        releasePlayer()
        abandonAudioFocus()
        isPaused = false
        automaticPauseReason = null
    }

    private fun releasePlayer() {
        mediaPlayer?.release()
        mediaPlayer = null
        playerPrepared = false
    }

    private fun requestAudioFocus() {
        // Built once with full AUDIOFOCUS_GAIN and reused until abandonAudioFocus clears it.
        val request = focusRequest ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(audioAttributes)
            .setOnAudioFocusChangeListener(focusListener)
            .build()
        focusRequest = request
        audioManager.requestAudioFocus(request)
    }

    private fun stopPlaybackService() {
        context.stopService(Intent(context, TTSPlaybackService::class.java))
    }

    private val audioAttributes: AudioAttributes
        get() = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()

    companion object {
        private const val SEGMENTS_DIR = "tts_segments"
        // A sentence of 450 characters becomes pieces of 200, 200 and 50.
        private const val MAX_SEGMENT_CHARS = 200
        private const val DEFAULT_NARRATOR_VOICE = "沉稳中性的旁白嗓音，语速适中，吐字清晰"
        // The zero-width split after each listed mark or newline keeps the mark with its sentence.
        // "甲。乙！" splits into "甲。", "乙！" and an empty tail, which the letter-or-digit filter drops.
        private val SENTENCE_END = Regex("(?<=[。！？!?；;…\\n])")

        /** 已处理段数（成功 + 失败），不超过 [total]。 */
        fun processedCount(done: Ref.IntRef, failed: Ref.IntRef, total: Int): Int =
            (done.element + failed.element).coerceAtMost(total)

        /**
         * 分段：有 [attribution] 时逐个说话人句段（旁白或没有音色的角色用旁白音色与种子），
         * 否则整段文本用设置里的音色。每段一句（见 [splitForSpeech]）。
         */
        internal fun buildSegments(
            text: String,
            attribution: List<SpeakerSpan>,
            voiceMap: Map<String, String>,
            seedMap: Map<String, Int>,
            narrator: String,
            narratorSeed: Int
        ): List<TTSSynthesisRequest> {
            // Without attribution, each request is built from text alone, so this step sets no
            // voice or seed.
            if (attribution.isEmpty()) return splitForSpeech(text).map { TTSSynthesisRequest(it) }
            // A span gets its mapped voice unless the speaker is 旁白 or the mapped voice is blank
            // or missing; such spans fall back to the narrator voice and seed.
            return attribution.flatMap { span ->
                val voice = voiceMap[span.speaker]?.takeIf { span.speaker != "旁白" && it.isNotBlank() }
                splitForSpeech(span.text).map {
                    if (voice == null) TTSSynthesisRequest(it, narrator, narratorSeed)
                    else TTSSynthesisRequest(it, voice, seedMap[span.speaker] ?: 0)
                }
            }
        }

        /** 按句末标点切成句子，过长的句子再按 [MAX_SEGMENT_CHARS] 切开；没有文字的碎片（如单独的引号）丢掉。 */
        private fun splitForSpeech(text: String): List<String> =
            text.split(SENTENCE_END).flatMap { it.chunked(MAX_SEGMENT_CHARS) }
                .map { it.trim() }
                .filter { part -> part.any { it.isLetterOrDigit() } }
    }
}
