package com.solvolix.app.data.repository

import com.solvolix.app.data.local.dao.CharacterDao
import com.solvolix.app.data.mapper.toDomain
import com.solvolix.app.domain.model.CharacterScene
import com.solvolix.app.domain.model.ImageGenerationSettings
import com.solvolix.app.domain.repository.CharacterRepository
import com.solvolix.app.domain.repository.SettingsRepository
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

@Singleton
class CharacterRepositoryImpl @Inject constructor(
    private val characterDao: CharacterDao,
    private val settingsRepository: SettingsRepository,
) : CharacterRepository {

    private val scenePlanCache = ConcurrentHashMap<String, List<CharacterScene>>()
    private val groundedScenesCache = ConcurrentHashMap<String, List<CharacterScene>>()

    companion object {
        // Token budgets grow with the character count and are clamped to a fixed range.
        private fun characterAnalysisMaxTokens(maxCharacters: Int): Int =
            (maxCharacters.coerceIn(1, 12) * 900 + 3200).coerceIn(6000, 16000)

        private fun bookInitMaxTokens(maxCharacters: Int): Int =
            (maxCharacters.coerceIn(1, 12) * 1200 + 5000).coerceIn(8000, 24000)
    }

    override suspend fun generateBookImages(
        bookId: String,
        imagesPerChar: Int,
        onProgress: (done: Int, total: Int) -> Unit,
    ): Result<Int> = runCatching {
        val aiSettings = settingsRepository.getAIServiceSettings()
            .getOrElse { error("未配置 AI 服务：${it.message}") }
        val imageSettingsRaw = settingsRepository.getImageGenerationSettings().getOrDefault(ImageGenerationSettings())
        // 图像相关参数在使用处统一规整一次，后续方法可直接按"已规整"设置使用。
        val imageSettings = imageSettingsRaw.normalized()
        // With no characters, this reports (0, 0) and returns 0.
        val characters = characterDao.getCharactersByBookOnce(bookId).map { it.toDomain() }

        // 第一阶段：为每个角色提前规划场景（文本），即使遇到取消也立刻传播。
        val planned: MutableMap<String, List<CharacterScene>> = LinkedHashMap(characters.size)
        characters.forEach { character ->
            coroutineContext.ensureActive()
            val cached = scenePlanCache[character.id]
            // A failed plan becomes an empty list. Cancellation is rethrown, because runCatching
            // would otherwise swallow it.
            val scenes = cached ?: runCatching {
                planScenes(
                    character = character,
                    n = imagesPerChar,
                    settings = aiSettings,
                    grounded = groundedScenesCache[character.id],
                )
            }.getOrElse { err ->
                if (err is CancellationException) throw err
                emptyList()
            }
            // An empty plan falls back to generic scenes, padded to imagesPerChar.
            val scenesOrFallback = if (scenes.isNotEmpty()) scenes else fallbackScenes(imagesPerChar)
            planned[character.id] = padScenes(scenesOrFallback, imagesPerChar)
        }

        // 第二阶段：渲染图片。
        var saved = 0
        val total = characters.size
        // saved counts characters whose render did not throw, not images.
        characters.forEachIndexed { idx, character ->
            coroutineContext.ensureActive()
            // Progress counts characters already processed, reported before each one.
            onProgress(idx, total)
            val scenes = planned[character.id]
                ?: padScenes(fallbackScenes(imagesPerChar), imagesPerChar)
            // 忽略中间进度
            runCatching {
                renderScenes(
                    character,
                    imagesPerChar,
                    scenes,
                    aiSettings,
                    imageSettings,
                    { _, _ -> },
                )
            }.onFailure { err ->
                if (err is CancellationException) throw err
            }.onSuccess { saved++ }
            // The plan is dropped after any render attempt, success or failure, so the next run
            // plans again.
            scenePlanCache.remove(character.id)
        }
        onProgress(total, total)
        saved
    }
}
