package com.solvolix.app.data.repository

import com.solvolix.app.data.ai.MacImageService
import com.solvolix.app.data.ai.MacLLMService
import com.solvolix.app.data.local.dao.CharacterDao
import com.solvolix.app.data.local.dao.CharacterImageDao
import com.solvolix.app.data.storage.FileStorage
import com.solvolix.app.domain.model.AIServiceSettings
import com.solvolix.app.domain.model.Character
import com.solvolix.app.domain.model.CharacterImage
import com.solvolix.app.domain.model.CharacterScene
import com.solvolix.app.domain.repository.BookAnalysis
import com.solvolix.app.domain.repository.CharacterRepository
import com.solvolix.app.domain.repository.SettingsRepository
import com.solvolix.app.domain.usecase.GetBookContentUseCase
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

@Singleton
class CharacterRepositoryImpl @Inject constructor(
    private val characterDao: CharacterDao,
    private val characterImageDao: CharacterImageDao,
    private val macLLMService: MacLLMService,
    private val macImageService: MacImageService,
    private val settingsRepository: SettingsRepository,
    private val fileStorage: FileStorage,
    private val getBookContentUseCase: GetBookContentUseCase
) : CharacterRepository {

    /**
     * These are concurrent maps because this singleton can be reached from several coroutines at
     * once.
     */
    private val scenePlanCache = ConcurrentHashMap<String, List<CharacterScene>>()
    private val groundedScenesCache = ConcurrentHashMap<String, List<CharacterScene>>()

    override fun charactersFlow(bookId: String): Flow<List<Character>> =
        characterDao.getCharactersByBook(bookId).map { entities -> entities.map { it.toDomain() } }

    override fun characterImagesFlow(bookId: String): Flow<List<CharacterImage>> =
        characterImageDao.getImagesByBook(bookId).map { entities -> entities.map { it.toDomain() } }

    override suspend fun analyzeBook(
        bookId: String,
        maxChars: Int,
        maxCharacters: Int,
        onProgress: (String) -> Unit
    ): Result<List<Character>> {
        return try {
            val (settings, text, srcLen) = prepareBookAnalysisInput(bookId, maxChars, onProgress)
            val chars = analyzeBookSinglePass(bookId, text, srcLen, maxCharacters, settings, onProgress)
            Result.success(chars)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    override suspend fun analyzeBookFull(
        bookId: String,
        maxChars: Int,
        maxCharacters: Int,
        onProgress: (String) -> Unit
    ): Result<BookAnalysis> {
        return try {
            val (settings, text, srcLen) = prepareBookAnalysisInput(bookId, maxChars, onProgress)
            val analysis = analyzeBookSinglePassFull(bookId, text, srcLen, maxCharacters, settings, onProgress)
            Result.success(analysis)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * --- 书籍分析准入流水线 ---
     * 1. 获取AI配置：读取LLM服务设置，未配置直接中断。
     * 2. 拼装书籍全文：遍历所有章节，取章节标题+正文（HTML则先去标签），统一拼成一段大文本。
     * 3. 归一+长度校验：把拼出来的文本做统一格式清理；如果整本文字数还不到100字，直接判定异常（内容太少，做不了分析）。
     * 4. 生成限额：按传入的 maxChars 和“AI配置里的最大分析字数”取更大值，作为截断长度。
     * 5. 组装最终送入text：如果拼起来的文本超过限额就截断到限额；再交给 buildSinglePassBookInput 按配置的分析字数组装成本次AI分析的输入。
     * 返回：AI配置、组装后的输入文本、归一后全文的长度。
     */
    private suspend fun prepareBookAnalysisInput(
        bookId: String,
        maxChars: Int,
        onProgress: (String) -> Unit
    ): Triple<AIServiceSettings, String, Int> {
        // Missing AI settings abort the run before any book text is read.
        val settings = settingsRepository.getAIServiceSettings().getOrElse {
            throw IllegalStateException("未配置 AI 服务：${it.message}")
        }

        onProgress("正在读取书籍文本…")
        val bookContent = getBookContentUseCase.execute(bookId).getOrElse {
            throw IllegalStateException("读取书籍内容失败：${it.message}")
        }
        val buf = buildString {
            for (ch in bookContent.chapters) {
                // Blank titles are skipped, and every chapter body is followed by a blank line,
                // even when it is empty.
                if (ch.title.isNotBlank()) append(ch.title).append("\n\n")
                val body = if (ch.htmlContent) stripHtml(ch.content) else ch.content
                append(body).append("\n\n")
            }
        }
        val raw = buf

        val text = normalizeText(raw)
        // The length check runs after normalization, so markup and whitespace removed by
        // normalizeText do not count toward the 100-character minimum.
        if (text.length < 100) throw IllegalStateException("提取到的文本太短，无法分析角色。")

        val analysisMax = settings.normalizedAnalysisMaxChars()
        // The larger of the two wins, so a caller's maxChars can never cut input below the
        // configured analysis size. For example, maxChars 50000 with analysisMax 200000 gives cap
        // 200000.
        val cap = maxOf(maxChars, analysisMax)
        // Truncation keeps only the beginning of the text.
        val limited = if (text.length > cap) text.substring(0, cap) else text
        val combined = buildSinglePassBookInput(limited, analysisMax)

        // This is the length of the whole normalized text, measured before truncation, so the
        // caller sees the full book size even when the input was cut.
        return Triple(settings, combined, text.length)
    }

    companion object {
        /** 按角色数（限定在 1..12）估算单次角色分析的输出 token 上限，结果限定在 6000..16000。 */
        private fun characterAnalysisMaxTokens(maxCharacters: Int): Int {
            val n = maxCharacters.coerceIn(1, 12)
            // For example, 4 characters gives 3200 + 3600 = 6800, and 1 character gives 4100,
            // which is raised to 6000. Because n is capped at 12, the result is at most 14000.
            return (3200 + n * 900).coerceIn(6000, 16000)
        }

        private fun bookInitMaxTokens(maxCharacters: Int): Int {
            val n = maxCharacters.coerceIn(1, 12)
            // For example, 1 character gives 6200, which is raised to 8000, and 12 characters
            // gives 19400.
            return (5000 + n * 1200).coerceIn(8000, 24000)
        }

        private const val CHUNK_SIZE = 6000
        private const val MAX_CHUNKS = 80
        private const val ATTR_CHUNK_SIZE = 6000
        private const val ATTR_MAX_CHUNKS = 16
        private const val CHARACTER_BACKFILL_ATTEMPTS = 3
        private const val IMG_W = 512
        private const val IMG_H = 768
        private const val STEPS = 8
        private const val CFG = 1.0
        private const val REALISM_NEG = "illustration, drawing, painting, sketch, anime, cartoon, comic, manga, 3d render, cgi, render, octane, unreal, videogame, doll, figurine, plastic skin, cel shading, stylized, flat color, watercolor, oil painting"
        private const val QUALITY_NEG = "low quality, deformed, bad anatomy, extra limbs, text, watermark, logo, signature"
        private const val PHOTO_NEG = "$QUALITY_NEG, $REALISM_NEG"
        private const val DEFAULT_STYLE = "写实摄影风格：照片级真实、真人皮肤与布料质感、自然光、电影感（必须写实摄影，绝不插画/动漫/3D渲染）"
        private const val SINGLE_PASS_HEAD_RATIO = 0.5
        private const val SINGLE_PASS_MIDDLE_RATIO = 0.3
    }
}
