/*
 * Runs a book initialisation in up to four optional stages: whole-book analysis, planning
 * character portrait scenes, generating four candidate covers and drawing character portraits.
 * execute reads the service and image settings and the stored book and characters first, and later
 * stages use what the analysis produces when it runs. The local summary, highlights, characters
 * and cover prompts flow from one stage to the next. Any stage failure that makes later work
 * pointless returns a failed Result at once, and the function otherwise returns a BookInitResult.
 */
package com.solvolix.app.domain.usecase

import com.solvolix.app.data.ai.MacImageService
import com.solvolix.app.data.storage.FileStorage
import com.solvolix.app.domain.model.ImageGenerationSettings
import com.solvolix.app.domain.repository.BookRepository
import com.solvolix.app.domain.repository.CharacterRepository
import com.solvolix.app.domain.repository.SettingsRepository
import javax.inject.Inject
import kotlin.random.Random
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * 一键初始化：
 *  1) 整书分析（角色 + 概要 + 亮点 + 封面提示词）
 *  2) 规划角色立绘分镜
 *  3) 生成候选封面并写入封面目录
 *  4) 绘制角色立绘
 */
class GenerateBookCoverUseCase @Inject constructor(
    private val settingsRepository: SettingsRepository,
    private val macImageService: MacImageService,
    private val bookRepository: BookRepository,
    private val fileStorage: FileStorage,
    private val characterRepository: CharacterRepository
) {

    /**
     * Stages run strictly in order, and onProgress receives both its own stage labels and the
     * repositories' per-item counters. messages collects one label per finished stage for the
     * final summary.
     */
    suspend fun execute(
        bookId: String,
        maxCharacters: Int = 6,
        imagesPerChar: Int = 3,
        options: BookInitializationOptions = BookInitializationOptions(),
        onProgress: (String) -> Unit = {}
    ): Result<BookInitResult> {
        // Input is checked before any repository or network call, so an empty selection costs
        // nothing.
        if (bookId.isBlank()) return Result.failure(IllegalArgumentException("书籍 ID 无效"))
        if (!options.hasSelection) {
            return Result.failure(IllegalArgumentException("请至少选择一项初始化内容"))
        }

        // Without service settings no image call can be made, so this aborts. Missing image
        // settings fall back to defaults and are normalized either way.
        val settings = settingsRepository.getAIServiceSettings().getOrElse {
            return Result.failure(IllegalStateException("无法读取服务配置：${it.message ?: "未知错误"}"))
        }
        val imageSettings = settingsRepository.getImageGenerationSettings()
            .getOrElse { ImageGenerationSettings() }
            .normalized()

        // A missing or unreadable book is not an error here; title, summary and highlights simply
        // become empty strings.
        val book = bookRepository.getBook(bookId).getOrNull()
        var bookSummary = book?.summary.orEmpty()
        var bookHighlights = book?.highlights.orEmpty()
        var characters = characterRepository.getCharactersForBook(bookId)

        val title = book?.title.orEmpty()
        // These prompts come from stored book data and are used as-is when analysis is not
        // selected.
        var coverPrompts = contextualCoverPrompts(title, bookSummary, bookHighlights)
        val messages = mutableListOf<String>()

        // 1) 整书分析（一次性：分析 + 概要 + 亮点 + 封面提示词）
        if (options.analyzeBook) {
            onProgress("全书分析（角色、音色、概要）…")
            val analysis = characterRepository.analyzeBookFull(
                bookId = bookId,
                maxCharacters = maxCharacters,
                onProgress = onProgress
            ).getOrElse {
                return Result.failure(IllegalStateException(it.message ?: "全书分析失败"))
            }

            bookSummary = analysis.summary.ifBlank {
                "暂未生成概要，可重新勾选全书分析后重试。"
            }
            bookHighlights = analysis.highlights
            characters = analysis.characters

            // Always yields exactly four prompts. If analysis returns two non-blank prompts, the
            // list keeps those two and adds contextual prompts 3 and 4 (drop(2)). Six prompts are
            // cut to four, and none are replaced by all four contextual prompts.
            coverPrompts = analysis.coverPrompts
                .filter { it.isNotBlank() }
                .ifEmpty { contextualCoverPrompts(title, bookSummary, bookHighlights) }
                .let { list ->
                    if (list.size >= 4) list.take(4)
                    else list + contextualCoverPrompts(title, bookSummary, bookHighlights).drop(list.size)
                }
            // The intro is persisted right after analysis, so it is kept even if cover or portrait
            // generation fails later.
            bookRepository.setBookIntro(bookId, bookSummary, bookHighlights)
            messages += "全书分析（${characters.size} 个角色）"
        }

        // 2) 角色立绘分镜
        if (options.generateCharacterImages) {
            // characters is either the stored list or the fresh analysis list, so selecting
            // analysis in the same run fills it.
            if (characters.isEmpty()) {
                return Result.failure(
                    IllegalStateException("本书还没有角色库，请同时勾选“全书分析”后再生成角色立绘")
                )
            }
            onProgress("规划角色立绘分镜…")
            characterRepository.planBookScenes(bookId, imagesPerChar = imagesPerChar) { i, t ->
                onProgress("规划角色立绘分镜 $i/${t}…")
            }
        }

        // 3) 候选封面
        var coverImages = 0
        if (options.generateCovers) {
            val negative = "text, letters, words, title, watermark, signature, ugly, deformed, lowres, blurry"
            // An external image service uses the configured size. Otherwise covers are fixed at
            // 512×768 portrait.
            val coverWidth = if (settings.imageIsExternal()) imageSettings.externalWidth else 512
            val coverHeight = if (settings.imageIsExternal()) imageSettings.externalHeight else 768
            // Each cover gets seed baseSeed + index × 9973. At the upper bound, 1,899,999,999 + 3
            // × 9973 = 1,900,029,918, which still fits in Int.
            val baseSeed = Random.nextInt(1, 1_900_000_000)

            onProgress("生成 4 张候选封面…")
            // All four generations run concurrently, and coroutineScope returns only after every
            // one has finished.
            val coverResults = coroutineScope {
                coverPrompts.take(4).mapIndexed { index, prompt ->
                    async {
                        macImageService.generate(
                            prompt = prompt,
                            settings = settings,
                            negativePrompt = negative,
                            width = coverWidth,
                            height = coverHeight,
                            steps = imageSettings.steps,
                            cfgScale = imageSettings.cfg,
                            seed = baseSeed + index * 9973,
                            externalQuality = imageSettings.externalQuality,
                            externalBackground = imageSettings.externalBackground,
                            externalOutputFormat = imageSettings.externalOutputFormat,
                            externalInputFidelity = imageSettings.externalInputFidelity,
                            outputDir = fileStorage.bookCoverCandidatesDir(bookId)
                        )
                    }
                }.awaitAll()
            }
            // Partial success is accepted. The stage fails only when none of the four images was
            // produced.
            coverImages = coverResults.count { it.isSuccess }
            if (coverImages == 0) {
                return Result.failure(
                    IllegalStateException("封面生成失败（4 张都没出来），请检查当前生图服务配置")
                )
            }
            messages += "候选封面 $coverImages 张"
        }

        // 4) 角色立绘
        var characterImages = 0
        if (options.generateCharacterImages) {
            onProgress("生成全部角色立绘…")
            // A failed portrait run is reported as zero images rather than aborting the whole
            // initialisation.
            characterImages = characterRepository.generateBookImages(bookId, imagesPerChar = imagesPerChar) { i, t ->
                onProgress("生成角色立绘 $i/${t}…")
            }.getOrNull() ?: 0
            messages += "角色立绘 $characterImages 个"
        }

        // 5) 汇总并返回结果
        val coverPaths = fileStorage.listBookCoverCandidates(bookId)
        onProgress("已完成：${messages.joinToString(" · ")}")

        return Result.success(
            BookInitResult(
                summary = bookSummary,
                highlights = bookHighlights,
                coverPaths = coverPaths,
                generatedCoverCount = coverImages,
                characterCount = characters.size,
                generatedImageCharacterCount = characterImages,
                completedLabels = messages
            )
        )
    }

    /**
     * Builds four cover prompts in different art styles, each sharing one grounding prefix made
     * from the book's own text.
     */
    private fun contextualCoverPrompts(
        title: String,
        summary: String,
        highlights: String
    ): List<String> {
        // Each part is added only when non-blank and trimmed. For example, title "Dune" with empty
        // summary and highlights gives "Book: Dune. ".
        val grounding = buildString {
            if (title.isNotBlank()) {
                append("Book: ")
                append(title.trim())
                append(". ")
            }
            if (summary.isNotBlank()) {
                append("Story: ")
                append(summary.trim())
                append(" ")
            }
            if (highlights.isNotBlank()) {
                append("Themes: ")
                append(highlights.trim())
                append(" ")
            }
        }.take(1800).ifBlank { "Create an evocative cover grounded in the book's story and setting. " }

        // Order matters: the analysis padding above fills missing slots by position from this
        // list.
        return listOf(
            "$grounding A cinematic realistic key scene, dramatic lighting, rich period and environmental detail, vertical portrait book cover art, no text",
            "$grounding A symbolic minimalist graphic poster representing the core conflict and theme, bold shapes and limited palette, vertical portrait book cover art, no text",
            "$grounding A painterly portrait-led composition of the central character in the story setting, expressive mood, soft brushwork, vertical portrait book cover art, no text",
            "$grounding An atmospheric watercolor landscape showing the story's era, place and mood, elegant ink wash style, vertical portrait book cover art, no text"
        )
    }
}
