package com.solvolix.app.data.repository

import com.solvolix.app.data.local.dao.CharacterDao
import com.solvolix.app.data.mapper.toDomain
import com.solvolix.app.domain.model.CharacterScene
import com.solvolix.app.domain.model.ImageGenerationSettings
import com.solvolix.app.domain.repository.CharacterRepository
import com.solvolix.app.domain.repository.SettingsRepository
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class CharacterRepositoryImpl @Inject constructor(
    private val characterDao: CharacterDao,
    private val settingsRepository: SettingsRepository
) : CharacterRepository {
    private val groundedScenesCache = ConcurrentHashMap<String, List<CharacterScene>>()

    companion object {
        // maxCharacters is clamped to 1..12, then the budget is clamped to 6000..16000. For
        // example, 3 gives 5900, which is raised to 6000, and 12 gives 14000.
        private fun characterAnalysisMaxTokens(maxCharacters: Int): Int =
            (maxCharacters.coerceIn(1, 12) * 900 + 3200).coerceIn(6000, 16000)

        // For example, 1 gives 6200, which is raised to 8000, and 12 gives 19400.
        private fun bookInitMaxTokens(maxCharacters: Int): Int =
            (maxCharacters.coerceIn(1, 12) * 1200 + 5000).coerceIn(8000, 24000)
    }

    private fun normalizeCharacterAge(rawAgeDescription: String, descriptionForInference: String): String {
        val normalizedRaw = rawAgeDescription.trim()
        if (normalizedRaw.isNotBlank() && hasSpecificAgeSignal(normalizedRaw)) {
            return normalizedRaw
        }
        // Raw text without a specific age is bucketed as is. The description is only used when the
        // raw text is blank.
        val inferred = normalizedRaw.ifBlank { inferAgeBucket(descriptionForInference) }.trim()
        if (inferred.isBlank()) return ""
        val ageSummary = when {
            // The first match wins, so the order matters. For example, "青少年" lands in the 少年
            // bucket before 青年 is checked.
            inferred.contains("儿童") || inferred.contains("孩子") || inferred.contains("孩童") || inferred.contains("幼童") || inferred.contains("童年") ->
                "儿童（约七八岁）"
            inferred.contains("少年") || inferred.contains("少女") ->
                "少年（约十五六岁）"
            // Only the exact text "成年" matches here. Longer phrases containing it fall through.
            inferred.contains("青年") || inferred.contains("年轻") || inferred == "成年" ->
                "青年（约二十多岁）"
            inferred.contains("壮年") || inferred.contains("青壮") ->
                "青壮年（约三十岁上下）"
            inferred.contains("中年") ->
                "中年（约四十岁上下）"
            inferred.contains("老年") || inferred.contains("老人") || inferred.contains("老妇") || inferred.contains("老者") || inferred.contains("年长") || inferred.contains("年迈") || inferred.contains("暮年") ->
                "老年（约六十岁以上）"
            // Unrecognised raw text is kept, with a note that the age is estimated.
            normalizedRaw.isNotBlank() ->
                "${normalizedRaw}（年龄未明，约略估计）"
            else -> ""
        }
        return ageSummary
    }

    private fun hasSpecificAgeSignal(raw: String): Boolean {
        // This matches forms such as "12岁", "12-14岁" and "30多".
        if (Regex("\\d+\\s*[岁歲]|\\d+\\s*-\\s*\\d+\\s*[岁歲]|\\d+\\s*多[岁歲]?").containsMatchIn(raw)) {
            return true
        }
        // Any "约" or "上下" also counts as a specific age and is returned verbatim.
        return listOf(
            "十岁", "十一", "十二", "十三", "十四", "十五", "十六", "十七", "十八", "十九",
            "二十", "三十", "四十", "五十", "六十", "七十", "八十", "十来岁", "二十出头", "二十多",
            "三十出头", "三十多", "四十出头", "四十多", "五十出头", "五十多", "六十出头", "六十多", "七十多",
            "十五六", "十七八", "二十上下", "三十上下", "四十上下", "五十上下", "六十上下"
        ).any { raw.contains(it) } || raw.contains("约") || raw.contains("上下")
    }

    /**
     * 从描述中粗估年龄段。
     */
    private fun inferAgeBucket(text: String): String = when {
        text.contains("婴") || text.contains("幼童") || text.contains("孩童") || text.contains("孩子") -> "儿童"
        text.contains("少年") || text.contains("少女") || text.contains("稚嫩") || text.contains("未成年") -> "少年"
        text.contains("青年") || text.contains("年轻") || text.contains("青春") || text.contains("少侠") -> "青年"
        text.contains("青壮") || text.contains("壮年") -> "青壮年"
        text.contains("中年") || text.contains("成熟") || text.contains("夫人") || text.contains("叔") || text.contains("婶") -> "中年"
        text.contains("老年") || text.contains("老人") || text.contains("老者") || text.contains("年迈") ||
            text.contains("暮年") || text.contains("皱纹") || text.contains("白发") || text.contains("花白") -> "老年"
        else -> ""
    }

    /**
     * Failures from error() are caught by runCatching and returned as a failed Result.
     */
    override suspend fun generateImagesForCharacter(
        characterId: String,
        imagesPerChar: Int,
        onProgress: (done: Int, total: Int) -> Unit
    ): Result<Unit> = runCatching {
        val ai = settingsRepository.getAIServiceSettings().getOrElse { e ->
            error("未配置 AI 服务：${e.message}")
        }
        // Missing image settings fall back to defaults, but missing AI settings abort the call.
        val img = settingsRepository.getImageGenerationSettings().getOrDefault(ImageGenerationSettings()).normalized()
        val char = characterDao.getCharacter(characterId)?.toDomain() ?: error("角色不存在")

        val grounded = groundedScenesCache[char.id]
        val scenes = planScenes(char, imagesPerChar, ai, grounded)
            .ifEmpty { fallbackScenes(imagesPerChar) }
        val padded = padScenes(scenes, imagesPerChar)
        renderScenes(char, imagesPerChar, padded, ai, img, onProgress)
    }
}
