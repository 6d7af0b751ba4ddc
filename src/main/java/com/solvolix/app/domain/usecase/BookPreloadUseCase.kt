/*
 * Runs two whole-book batch jobs: assigning speakers to every chapter, and generating voice audio
 * for every chapter. Both jobs load the chapter list through GetBookContentUseCase and turn each
 * chapter into plain text with chapterTtsText. Both report progress through a (done, total,
 * message) callback and return a summary string wrapped in Result by runCatching. attributeBook
 * skips chapters whose attribution is already present. pregenVoiceBook reuses any non-empty
 * attribution and attributes missing chapters itself before it synthesizes them.
 */
package com.solvolix.app.domain.usecase

import com.solvolix.app.domain.model.ChapterContent
import com.solvolix.app.domain.repository.CharacterRepository
import com.solvolix.app.domain.repository.SettingsRepository
import com.solvolix.app.domain.tts.TTSController
import com.solvolix.app.domain.tts.TTSProvider
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * 整本类功能的编排:
 *  - 全本预划分角色:逐章调 [CharacterRepository.attributeChapter],跳过已划分的章节
 *  - 全本预生成语音:逐章走 [TTSController.pregenChapter] 按段合成音频
 * 两者都没有 UI,只产出进度/结果文案(Result)。
 */
@Singleton
class BookPreloadUseCase @Inject constructor(
    private val getBookContentUseCase: GetBookContentUseCase,
    private val characterRepository: CharacterRepository,
    private val settingsRepository: SettingsRepository,
    private val ttsController: TTSController
) {
    /** 章节内容(HTML 或纯文本) → 折叠空白后的朗读用纯文本。 */
    private fun chapterTtsText(chapter: ChapterContent): String {
        // HTML chapters are parsed in compact mode so that only their text remains; plain-text
        // chapters pass through unchanged.
        val plain = if (chapter.htmlContent) {
            androidx.core.text.HtmlCompat.fromHtml(
                chapter.content, androidx.core.text.HtmlCompat.FROM_HTML_MODE_COMPACT
            ).toString()
        } else chapter.content
        // Every run of whitespace, newlines included, becomes one space, so "a\n\n  b" gives "a
        // b".
        return plain.trim().replace("\\s+".toRegex(), " ").replace("\n+".toRegex(), "\n")
    }

    /**
     * 全本预划分角色:逐章调 [CharacterRepository.attributeChapter],跳过已划分章节。
     * [onProgress] 回报 (已处理章数, 总章数, 进度文案);结果走 Result 文案。可被协程取消。
     */
    suspend fun attributeBook(
        bookId: String,
        onProgress: (done: Int, total: Int, message: String) -> Unit
    ): Result<String> = runCatching {
        // getOrThrow rethrows a failure to load the book, and runCatching turns that into a failed
        // Result.
        val chapters = getBookContentUseCase.execute(bookId).getOrThrow().chapters
        val size = chapters.size
        // error throws IllegalStateException, so an empty book ends as a failed Result with this
        // message.
        if (size == 0) error("本书没有章节")
        var newCount = 0
        var skipped = 0
        var failed = 0
        for ((i, ch) in chapters.withIndex()) {
            // Cancellation is checked here once per chapter, before any work on that chapter
            // starts.
            currentCoroutineContext().ensureActive()
            // A non-null attribution counts as done, so the chapter is reported with done = i + 1.
            // Chapters still in progress report i.
            if (characterRepository.getChapterAttribution(bookId, i) != null) {
                skipped++
                onProgress(i + 1, size, "第 ${i + 1}/$size 章 已划分，跳过")
                continue
            }
            val text = chapterTtsText(ch)
            // While the chapter is being attributed, done stays at i; it moves to i + 1 only after
            // attributeChapter returns.
            onProgress(i, size, "第 ${i + 1}/$size 章 划分中…")
            val res = characterRepository.attributeChapter(bookId, i, text) { msg ->
                onProgress(i, size, "第 ${i + 1}/$size 章 · $msg")
            }
            // A failed chapter only increments failed and the loop goes on. The summary then tells
            // the user that running again can resume.
            if (res.isFailure) failed++ else newCount++
            onProgress(i + 1, size, "第 ${i + 1}/$size 章 完成")
        }
        "全本预划分完成：新标注 $newCount 章 / 跳过已完成 $skipped 章" +
            (if (failed > 0) " / 失败 $failed 章(可再点续跑)" else "") +
            " / 共 $size 章"
    }

    /**
     * 全本预生成语音:先确保角色有音色与种子,再逐章取说话人划分(缺失时自动划分)并按段合成音频。
     * 单章划分失败或单段合成失败都不中断整本,计入结果文案。
     * [onProgress] 回报 (已处理章数, 总章数, 进度文案);结果走 Result 文案。
     */
    suspend fun pregenVoiceBook(
        bookId: String,
        onProgress: (done: Int, total: Int, message: String) -> Unit
    ): Result<String> = runCatching {
        val chapters = getBookContentUseCase.execute(bookId).getOrThrow().chapters
        val size = chapters.size
        if (size == 0) error("本书没有章节")

        // 角色还没有音色时先自动补全,补全后仍为空则报错。
        var voiceMap = characterRepository.getCharacterVoiceMap(bookId)
        // Voices are filled in only when the map is empty. A non-empty map is used as it is, even
        // if some characters have no voice.
        if (voiceMap.isEmpty()) {
            val chars = characterRepository.getCharactersForBook(bookId)
            if (chars.isEmpty()) error("本书还没有角色库，请先初始化/分析角色库")
            onProgress(0, size, "本书角色还没有音色，正在自动补全角色音色…")
            // force = false keeps existing voices. Any failure here aborts the whole run.
            characterRepository.generateVoices(bookId, onlyIds = null, force = false).getOrThrow()
            voiceMap = characterRepository.getCharacterVoiceMap(bookId)
            if (voiceMap.isEmpty()) error("角色音色补全失败，请到角色库检查角色语音")
        }
        // 已有音色但还没有种子(seed <= 0)的角色先重抽种子
        for (character in characterRepository.getCharactersForBook(bookId)
            .filter { it.voice.isNotBlank() && it.voiceSeed <= 0 }) {
            // Only characters with a voice but a seed of 0 or less get a new seed. A failure here
            // aborts the whole run.
            characterRepository.rerollVoiceSeed(character.id).getOrThrow()
        }
        // 角色音色种子
        val seedMap = characterRepository.getCharacterSeedMap(bookId)
        val cfg = settingsRepository.getTTSConfig().getOrThrow()
        // A blank narrator voice falls back to this fixed descriptive prompt.
        val narrator = cfg.narratorVoice.ifBlank { "沉稳中性的旁白嗓音，语速适中，吐字清晰" }
        if (cfg.provider == TTSProvider.FASTER_QWEN) {
            onProgress(0, size, "当前使用本机 Faster Qwen3-TTS，首次冷启动会较慢，热身后通常数秒生成一段；整本预生成会持续在后台进行。")
        }

        // These four counters make up the closing summary.
        var ok = 0
        var partial = 0
        var failedSegs = 0
        var needAttribute = 0
        for ((i, ch) in chapters.withIndex()) {
            currentCoroutineContext().ensureActive()
            val text = chapterTtsText(ch)
            // 优先复用已有划分,缺失或为空时自动划分本章。
            val attribution = characterRepository.getChapterAttribution(bookId, i)
                ?.takeIf { it.isNotEmpty() }
                ?: run {
                    onProgress(i, size, "第 ${i + 1}/$size 章 未划分角色，正在自动划分…")
                    characterRepository.attributeChapter(bookId, i, text) { msg ->
                        onProgress(i, size, "第 ${i + 1}/$size 章 · $msg")
                    }.getOrNull()?.takeIf { it.isNotEmpty() } ?: run {
                        // 单章划分失败只跳过本章，不中断整本。
                        needAttribute++
                        onProgress(i + 1, size, "第 ${i + 1}/$size 章 划分失败，跳过")
                        // Because run is inline, this continue skips straight to the next chapter
                        // and no audio is synthesized for it.
                        continue
                    }
                }

            // 单章内逐段合成,返回 (成功段数, 总段数, 失败段数)
            val (segOk, segTotal, segFailed) = ttsController.pregenChapter(
                text, attribution, voiceMap, seedMap, narrator, cfg.narratorSeed, cfg
            ) { done, all, msg ->
                onProgress(i, size, "第 ${i + 1}/$size 章 · 段 $done/$all · $msg")
            }.getOrThrow()
            // A failed pregenChapter result has already thrown above and ended the whole book. A
            // chapter counts as partial when any segment failed or fewer segments succeeded than
            // exist. For example, segOk 8, segTotal 10 and segFailed 1 give max(1, 2) = 2 failed
            // segments.
            if (segFailed > 0 || segOk < segTotal) {
                partial++
                val failed = maxOf(segFailed, segTotal - segOk)
                failedSegs += failed
                onProgress(i + 1, size, "第 ${i + 1}/$size 章 部分完成：成功 $segOk/$segTotal，失败 $failed 段，可稍后续跑")
            } else {
                // Counted as complete only when every segment succeeded.
                ok++
                onProgress(i + 1, size, "第 ${i + 1}/$size 章 完成")
            }
        }
        "全本预生成完成：完整生成 $ok 章" +
            (if (partial > 0) " / 部分完成 $partial 章，失败 $failedSegs 段(可再点续跑)" else "") +
            (if (needAttribute > 0) " / $needAttribute 章未划分已跳过(先点全本预划分角色)" else "") +
            " / 共 $size 章"
    }
}
