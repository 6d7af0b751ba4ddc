package com.solvolix.app.data.repository

import com.solvolix.app.data.local.dao.CharacterDao
import com.solvolix.app.data.mapper.toDomain
import com.solvolix.app.domain.model.CharacterScene
import com.solvolix.app.domain.repository.CharacterRepository
import com.solvolix.app.domain.repository.SettingsRepository
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

@Singleton
class CharacterRepositoryImpl @Inject constructor(
    private val characterDao: CharacterDao,
    private val settingsRepository: SettingsRepository
) : CharacterRepository {

    // 角色 id → 规划好的镜头云
    private val scenePlanCache = ConcurrentHashMap<String, List<CharacterScene>>()

    // 角色 id → 规划 planScenes 时参考的镜头
    private val groundedScenesCache = ConcurrentHashMap<String, List<CharacterScene>>()

    /**
     * Examples: characterAnalysisMaxTokens(1) gives 4100, raised to 6000; (12) gives 14000.
     * bookInitMaxTokens(1) gives 6200, raised to 8000; (12) gives 19400. Since the count is capped
     * at 12, the upper limits are never reached.
     */
    companion object {
        /**
         * 角色分析的 token 上限: 随批次规模缩放(角色数先限制在 1-12),
         * 结果再限制在 6000-16000 之间。
         */
        private fun characterAnalysisMaxTokens(maxCharacters: Int): Int =
            (3_200 + maxCharacters.coerceIn(1, 12) * 900)
                .coerceIn(6_000, 16_000)

        /**
         * 带全局风格的书初始化: token 随批次规模缩放(角色数先限制在 1-12),
         * 结果再限制在 8000-24000 之间。
         */
        private fun bookInitMaxTokens(maxCharacters: Int): Int =
            (5_000 + maxCharacters.coerceIn(1, 12) * 1_200)
                .coerceIn(8_000, 24_000)
    }

    // 「全书分批规划」: 为书中每个角色规划镜头云(复用 planScenes), 并通过 onProgress 报告进度.
    // 结果写入内存镜头缓存 scenePlanCache.
    override suspend fun planBookScenes(
        bookId: String,
        imagesPerChar: Int,
        onProgress: (done: Int, total: Int) -> Unit
    ): Result<Unit> = try {
        // Settings are read once, before any progress is reported; if they are missing, the whole
        // run fails with no character planned.
        val settings = settingsRepository.getAIServiceSettings().getOrElse {
            throw IllegalStateException("未配置 AI 服务：${it.message}")
        }
        val characters = characterDao.getCharactersByBookOnce(bookId).map { it.toDomain() }
        val total = characters.size
        // Reports the total up front; with no characters this is (0, 0) and the result is success.
        onProgress(0, total)
        characters.forEachIndexed { i, c ->
            currentCoroutineContext().ensureActive()   // 书取消时立刻停,不继续做无用的 AI 规划
            // Grounded scenes may be null when none were cached for this character.
            val scenes = planScenes(c, imagesPerChar, settings, groundedScenesCache[c.id])
                .ifEmpty { fallbackScenes(imagesPerChar) }
                // 这里补齐到 n 张（见 padScenes）。
                .let { padScenes(it, imagesPerChar) }
            // Replaces any earlier plan; the singleton keeps it across calls.
            scenePlanCache[c.id] = scenes    // 写回该角色镜头云的缓存
            onProgress(i + 1, total)
        }
        Result.success(Unit)
    } catch (e: Throwable) {
        // Every throwable ends up here, including the missing-settings error and cancellation from
        // ensureActive.
        Result.failure(e)
    }

}
