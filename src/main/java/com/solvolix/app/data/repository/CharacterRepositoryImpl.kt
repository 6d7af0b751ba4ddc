/*
 * Builds and maintains a per-book character library and the media tied to it. It sends sampled
 * book text to MacLLMService, repairs and filters the JSON reply, backfills short lists and
 * replaces the book's rows in CharacterDao. It then plans portrait scenes, renders them through
 * MacImageService into CharacterImageDao, manages TTS voice descriptions and seeds, and tags
 * chapter dialogue with speakers. Analysis runs prepareBookAnalysisInput, a single-pass LLM call,
 * robustParseObject, usableCharacterJsons, backfillCharacterJsons and jsonToCharacter, in that
 * order. Two in-memory maps link later steps: book initialization fills groundedScenesCache for
 * planScenes, and planBookScenes fills scenePlanCache, which generateBookImages reads and then
 * clears per character. Public methods that call a model turn missing AI settings into a failed
 * Result.
 */
package com.solvolix.app.data.repository

import com.solvolix.app.data.ai.LlmRequest
import com.solvolix.app.data.ai.MacImageService
import com.solvolix.app.data.ai.MacLLMService
import com.solvolix.app.data.local.dao.CharacterDao
import com.solvolix.app.data.local.dao.CharacterImageDao
import com.solvolix.app.data.mapper.toDomain
import com.solvolix.app.data.mapper.toEntity
import com.solvolix.app.data.storage.FileStorage
import com.solvolix.app.domain.model.AIServiceSettings
import com.solvolix.app.domain.model.Character
import com.solvolix.app.domain.model.CharacterAppearance
import com.solvolix.app.domain.model.CharacterImage
import com.solvolix.app.domain.model.CharacterScene
import com.solvolix.app.domain.model.ImageGenerationSettings
import com.solvolix.app.domain.model.SpeakerSpan
import com.solvolix.app.domain.model.coerceNarration
import com.solvolix.app.domain.model.imageStyleIsRealistic
import com.solvolix.app.domain.model.splitByQuotes
import com.solvolix.app.domain.repository.BookAnalysis
import com.solvolix.app.domain.repository.CharacterRepository
import com.solvolix.app.domain.repository.SettingsRepository
import com.solvolix.app.domain.usecase.GetBookContentUseCase
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlin.random.Random
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import org.json.JSONArray
import org.json.JSONObject

/**
 * A singleton, so both caches below are shared by every caller for the life of the process.
 * Nothing here persists them, so scene plans and grounded scenes are gone after a restart, and
 * planning then falls back to ungrounded prompts.
 */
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
    // 角色 id → 规划好的镜头云
    private val scenePlanCache = ConcurrentHashMap<String, List<CharacterScene>>()
    // 角色 id → 规划 planScenes 时参考的镜头
    private val groundedScenesCache = ConcurrentHashMap<String, List<CharacterScene>>()

    override fun charactersFlow(bookId: String): Flow<List<Character>> =
        CharactersFlow(characterDao.getCharactersByBook(bookId))

    override fun characterImagesFlow(bookId: String): Flow<List<CharacterImage>> =
        CharacterImagesFlow(characterImageDao.getImagesByBook(bookId))

    override suspend fun analyzeBook(
        bookId: String,
        maxChars: Int,
        maxCharacters: Int,
        onProgress: (String) -> Unit
    ): Result<List<Character>> {
        // Both analysis entry points share prepareBookAnalysisInput and differ only in the pass
        // that builds and saves the characters. The returned srcLen is the normalized full-text
        // length, and it is used only in progress messages.
        return try {
            val (settings, text, srcLen) = prepareBookAnalysisInput(bookId, maxChars, onProgress)
            val chars = analyzeBookSinglePass(bookId, text, srcLen, maxCharacters, settings, onProgress)
            Result.success(chars)
        } catch (e: CancellationException) {
            throw e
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
        // Same wrapper as analyzeBook, but the full pass also returns summary, highlights and
        // cover prompts, and it fills groundedScenesCache.
        return try {
            val (settings, text, srcLen) = prepareBookAnalysisInput(bookId, maxChars, onProgress)
            val analysis = analyzeBookSinglePassFull(bookId, text, srcLen, maxCharacters, settings, onProgress)
            Result.success(analysis)
        } catch (e: CancellationException) {
            throw e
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
        // A missing AI configuration aborts before any book text is read. The caller's try turns
        // the thrown message into a failure.
        val settings = settingsRepository.getAIServiceSettings().getOrElse {
            throw IllegalStateException("未配置 AI 服务：${it.message}")
        }

        onProgress("正在读取书籍文本…")
        val bookContent = getBookContentUseCase.execute(bookId).getOrElse {
            throw IllegalStateException("读取书籍内容失败：${it.message}")
        }
        // Each chapter adds its title when not blank, then its body, with HTML bodies stripped of
        // tags first. Each part is followed by a blank line, so chapters stay separated after
        // normalizeText shortens longer gaps.
        val buf = buildString {
            for (ch in bookContent.chapters) {
                if (ch.title.isNotBlank()) append(ch.title).append("\n\n")
                val body = if (ch.htmlContent) stripHtml(ch.content) else ch.content
                append(body).append("\n\n")
            }
        }

        val text = normalizeText(buf)
        // The 100-character minimum is checked on the normalized whole book before any truncation,
        // so chapters of only whitespace cannot pass it.
        if (text.length < 100) throw IllegalStateException("提取到的文本太短，无法分析角色。")

        val analysisMax = settings.normalizedAnalysisMaxChars()
        // The cut-off is the larger of the caller's limit and the configured analysis limit, and
        // buildSinglePassBookInput then samples down to the configured limit. For example,
        // maxChars 200000, analysisMax 60000 and a 300000-char book give a 200000-char prefix,
        // sampled to roughly 60000 chars plus section labels.
        val cap = maxOf(maxChars, analysisMax)
        val limited = if (text.length > cap) text.substring(0, cap) else text
        val combined = buildSinglePassBookInput(limited, analysisMax)

        return Triple(settings, combined, text.length)
    }


    private suspend fun analyzeBookSinglePass(
        bookId: String,
        text: String,
        sourceLength: Int,
        maxCharacters: Int,
        settings: AIServiceSettings,
        onProgress: (String) -> Unit
    ): List<Character> {
        // Checks for cancellation before the long LLM call, so a cancelled job does not start a
        // costly request.
        coroutineContext.ensureActive()
        onProgress("正在调用 LLM 单次构建角色库：${settings.llmModel.ifBlank { "未填写模型" }}，输入 ${text.length}/$sourceLength 字（上限 ${settings.normalizedAnalysisMaxChars()} 字，全书抽样）...")
        // The prompt embeds maxCharacters and the sampled text, and asks for the JSON shape read
        // below by robustParseObject and jsonToCharacter: name, role, appearance, personality and
        // visual_anchor.
        val prompt = """
请直接基于下面整本书文本，构建最终角色库。不要分段分析，不要输出过程，只输出最终 JSON。
目标返回 $maxCharacters 个主要角色；如果文本中真实出现且可识别的人物不少于 $maxCharacters 个，characters 数组必须返回 $maxCharacters 个。只有在原文确实不足时才少于 $maxCharacters 个。
优先选择反复出现、推动剧情、视觉上可区分的人物；不要为了凑数编造不存在的人物。
name 必须使用原文中出现的具体姓名或明确称呼，禁止输出"角色一"、"角色二"、"待补充"、"未知"这类占位内容。
如果原文没有直接写明某个外貌字段，请根据身份、年龄、时代、阶层、职业和情境做克制推断，也不要写"待补充"。

输出 JSON 必须是：
{
  "characters": [
    {
      "id": "char_01",
      "name": "角色名",
      "role": "身份/关系/剧情功能",
      "appearance": {
        "face": "开头先点明【性别(男/女)·约几岁/具体年龄段·整体气质】，再写脸型、五官、肤色、眼神，越具体越好",
        "hair": "发型、发量、发色、长短、束法",
        "body": "体型写清能一眼区分：身高(高/中/矮)、胖瘦壮、骨架、肩背、四肢比例、体态步态",
        "notable_marks": "最稳定、最能和其他角色区分开的识别点",
        "age": "估计年龄或年龄段，必须带数字感，如 17岁/二十岁出头/约三十五岁/少年(约15)；禁止只写青年/中年/老年",
        "era": "时代背景：朝代/年代/架空世界观",
        "clothing": "典型穿着特征"
      },
      "personality": ["可转成表情和姿态的性格关键词"],
      "visual_anchor": "English prompt core that locks same face identity, same body proportions, same hairstyle, distinctive build and height, distinctive facial features, distinctive clothing"
    }
  ]
}

要求：
1. 忠实原著优先；原文没明说时，可按身份、年龄、时代、阶层和情境做克制推断。
2. 每个角色的外貌必须让人一眼判断出【性别、具体年纪、体型、气质】这四点，且所有角色在这四点上彼此区分明显，不能都写成相似的俊美、清秀、高挑模板。
3. appearance.age 必填，不能只写"青年/中年/老年/年轻/年长"这类粗标签；至少写成"青年（约二十多岁）"、"中年（约四十岁上下）"、"老年（约六十岁以上）"、"少年（约十五六岁）"。
4. 每个角色至少写出 1-2 个独有体貌标志，放在 notable_marks 和 visual_anchor 里。
5. visual_anchor 必须用英文，并写出相对其他角色的差异点，例如 taller and leaner than the others / short and stocky and older。
6. 不要输出 unknown；不确定的细节用朴素、时代适配的合理描述。
7. 只输出 JSON，不要 Markdown 代码块。
8. 禁止使用"角色一/角色二/待补充/原始描述无法识别"等模板占位；如果无法识别人物，就少返回角色，但不要编占位角色。
9. 每个字段用短句，整体输出要紧凑，避免长篇解释。
10. 如果书中可识别角色数量足够，必须尽量填满 $maxCharacters 个，不要只返回主角团。

书籍文本：
$text
        """.trim()
        // 轮询次数，仅用于进度提示
        var pollCount = 0
        // One request goes through runBatch and only result 0 is used. The progress callback
        // counts polls so each message can show how many checks have happened. A failed result
        // becomes an IllegalStateException carrying its message.
        val responseText = macLLMService.runBatch(
            listOf(
                LlmRequest(
                    messages = listOf(
                        "system" to "你是资深影视美术设定师和小说改编视觉总监。你只输出严格 JSON，不要解释。",
                        "user" to prompt
                    ),
                    maxTokens = characterAnalysisMaxTokens(maxCharacters),
                    temperature = 0.2
                )
            ),
            settings,
            group = "analyze-book-$bookId",
            onProgress = { done, total ->
                pollCount++
                onProgress(if (done >= total) "LLM 后台任务完成，正在取回角色库结果…"
                else "LLM 后台任务运行中 $done/$total（第 $pollCount 次轮询，可锁屏/切后台等待）…")
            }
        )[0].getOrElse { e -> throw IllegalStateException("LLM 角色库构建失败：${e.message}") }
        onProgress("正在解析 LLM 返回的角色 JSON...")
        // robustParseObject can recover complete characters from a truncated reply. When nothing
        // is recoverable, the error shows the first 120 chars of the reply with newlines
        // flattened.
        val jsonObject = robustParseObject(responseText)
            ?: throw IllegalStateException(
                "LLM 返回内容无法解析为角色 JSON：${
                    responseText.replace("\n", " ").take(120)
                }"
            )

        val charactersArray = jsonObject.optJSONArray("characters")
            ?: throw IllegalStateException("角色 JSON 缺少 characters 字段")
        // An empty array fails here, before filtering and before any deletion, so the book's
        // existing characters are left untouched.
        if (charactersArray.length() == 0) throw IllegalStateException("LLM 未返回任何角色")

        // 先剔除不可用项，再回填角色（不调用 LLM 修复）
        val rawUsable = usableCharacterJsons(charactersArray, maxCharacters)
        // When fewer than maxCharacters usable entries survived, backfill may issue up to
        // CHARACTER_BACKFILL_ATTEMPTS extra LLM rounds. Without the initialization fields, those
        // prompts ask only for the basic profile.
        val characterJsons = backfillCharacterJsons(
            bookId = bookId,
            text = text,
            initial = rawUsable,
            maxCharacters = maxCharacters,
            settings = settings,
            includeInitializationFields = false,
            onProgress = onProgress
        )

        onProgress("正在保存角色库...")
        // The book's images and characters are deleted before the new rows are inserted, so
        // re-analysis replaces the library rather than adding to it.
        characterImageDao.deleteByBook(bookId)
        characterDao.deleteByBook(bookId)

        val now = System.currentTimeMillis()
        // jsonIdx feeds createdAt = now + index, so the model's order is kept as a strictly
        // increasing timestamp.
        val characters = characterJsons.mapIndexed { jsonIdx, json ->
            jsonToCharacter(json, bookId, jsonIdx, now)
        }
        // This is reached only when backfill returned no entries, since jsonToCharacter converts
        // every JSON object it is given.
        if (characters.isEmpty()) {
            throw IllegalStateException("LLM 返回了 JSON，但没有可保存的有效角色。请重试，或在设置里换一个更稳定的 LLM 模型。")
        }
        characterDao.insertCharacters(characters.map { it.toEntity() })
        // 角色库已保存，清理分析分块缓存
        fileStorage.clearAnalysisChunks(bookId)
        onProgress("角色库构建完成，共 ${characters.size}/$maxCharacters 个角色。")
        return characters
    }

    private suspend fun analyzeBookSinglePassFull(
        bookId: String,
        text: String,
        sourceLength: Int,
        maxCharacters: Int,
        settings: AIServiceSettings,
        onProgress: (String) -> Unit
    ): BookAnalysis {
        coroutineContext.ensureActive()
        onProgress("正在调用 LLM 一次构建书籍初始化（概要/封面/角色/音色），输入 ${text.length}/$sourceLength 字（上限 ${settings.normalizedAnalysisMaxChars()} 字）…")
        // The initialization prompt asks for summary, highlights, four cover prompts, and
        // characters with importance, voice and 3-4 scenes from the book. Those extra fields are
        // read below by parseImportance, the voice fallback and parseGroundedScenes.
        val prompt = """
请基于下面整本书文本，一次性产出这本书的初始化信息。不要分段分析，不要输出过程，只输出最终 JSON。

输出 JSON 必须严格是（字段顺序不可调，summary/highlights/covers 在前，characters 在后）：
{
  "summary": "中文无剧透概要，150字以内，只点题材/背景/主要人物/看点，【绝不能剧透关键转折与结局】",
  "highlights": "中文特点亮点，100字以内，点出好看在哪、适合什么读者（文笔/脑洞/爽点/情感/悬念等）",
  "covers": [
    {"prompt_en":"封面创意1完整英文插画提示词"},
    {"prompt_en":"封面创意2"},
    {"prompt_en":"封面创意3"},
    {"prompt_en":"封面创意4"}
  ],
  "characters": [
    {
      "id": "char_01",
      "name": "角色名",
      "importance": "主角",
      "role": "身份/关系/剧情功能",
      "appearance": {
        "face": "开头先点明【性别(男/女)·约几岁/具体年龄段·整体气质】，再写脸型、五官、肤色、眼神",
        "hair": "发型、发量、发色、长短、束法",
        "body": "身高(高/中/矮)、胖瘦壮、骨架、肩背、四肢比例、体态步态",
        "notable_marks": "最能与其他角色区分的识别点",
        "era": "时代背景：朝代/年代/架空世界观（决定服饰与环境），如 古代中国唐风/民国/现代都市/西式奇幻",
        "age": "估计年龄或年龄段；必须带数字感；书中若跨多个年龄段就【都写明】，如 17岁/二十岁出头/约三十五岁/少年(约15)·中年(约40)·暮年(约70)；禁止只写青年/中年/老年",
        "clothing": "典型穿着特征（颜色/形制/材质/标志配饰），场景无专属服饰时的默认装束"
      },
      "personality": ["可转成表情和姿态的性格关键词"],
      "visual_anchor": "English prompt core locking same face/body/hair identity and distinctive build, height, features, clothing",
      "voice": "一句中文嗓音描述：性别·年龄段·音质(低沉/清亮/沙哑/磁性/沧桑/稚嫩)·语速·气质，40字内",
      "scenes": [
        {"period_cn":"时期短标签","scene_cn":"书中真实场景/事件短标签"}
      ]
    }
  ]
}

要求：
1. 【封面】4 个封面都与本书相关，但【主题、画风、构图、氛围两两迥异】，建议四方向各取其一：①写实关键场景 cinematic realism；②象征/极简平面 symbolic minimalist flat graphic；③主角肖像 character portrait painterly/oil；④意境环境 atmospheric landscape watercolor/ink。每个 prompt_en 含 vertical portrait composition、book cover art、no text/letters/title/watermark。
2. 【角色】目标返回 ${maxCharacters} 个主要角色；如果文本中真实出现且可识别的人物不少于 ${maxCharacters} 个，characters 数组必须返回 ${maxCharacters} 个。优先反复出现、推动剧情、视觉可区分者；不要为了凑数编造不存在的人物。name 用原文具体姓名/称呼，禁止"角色一/待补充/未知"等占位。并给每个角色标 importance（主角/配角/次要）；characters 数组按重要度排序、主角排在最前。
3. 每个角色外貌让人一眼判断【性别、具体年纪、体型、气质】，且所有角色这四点彼此区分明显，不要都写成相似俊美/清秀/高挑模板；至少 1-2 个独有体貌标志写进 notable_marks 与 visual_anchor。务必填 era（时代背景，具体到朝代/年代/世界观）、age（年龄或年龄段，跨多段就都写明）、clothing（典型穿着特征）。
4. appearance.age 必填，不能只写"青年/中年/老年/年轻/年长"这类粗标签；至少写成"青年（约二十多岁）"、"中年（约四十岁上下）"、"老年（约六十岁以上）"、"少年（约十五六岁）"。
5. visual_anchor 用英文并写出相对其他角色的差异点（如 taller and leaner / short and stocky and older）。
6. 【音色】voice 依据 role/personality/appearance 推定性别年龄，音色与身份气质一致，彼此按性别/年龄/性格明显区分。
7. 原文没明说的字段按身份、年龄、时代、阶层、情境做克制推断，不要写"待补充/unknown"。只输出 JSON，不要 Markdown 代码块，字段用短句、整体紧凑。
8. 【立绘场景必须忠于原著】每个角色给 3-4 个 scenes，【必须是本书原文里真实出现过】的关键时期/场景/事件（period_cn 时期短标签、scene_cn 地点或事件短标签，各 4-12 字），按故事时间先后；严禁编造、严禁套用与本书无关的通用桥段。英文画面提示词由后续步骤生成，这里只给中文真实标签。
9. 如果书中可识别角色数量足够，必须尽量填满 ${maxCharacters} 个，不要只返回主角团。

书籍文本：
$text
""".trim()

        // 一次 LLM 请求：把「角色 + 概要 + 特点亮点 + 4 封面提示词」一次性返回。
        // 任意失败都抛出，要求重试。
        val request = LlmRequest(
            messages = listOf(
                "system" to "你是资深图书责编 + 影视美术设定师 + 配音导演。你只输出严格 JSON，不要解释。",
                "user" to prompt
            ),
            maxTokens = bookInitMaxTokens(maxCharacters),
            temperature = 0.2
        )
        // callCount only numbers the polling messages, and jobId ties the batch to this book.
        var callCount = 0
        val jobId = "bookinit-$bookId"
        val batch = macLLMService.runBatch(listOf(request), settings, jobId) { done, total ->
            callCount += 1
            onProgress(
                if (done >= total) "LLM 后台任务完成，正在取回书籍初始化结果…"
                else "LLM 后台任务运行中 $done/$total（第 $callCount 次轮询，可锁屏/切后台等待）…"
            )
        }
        val first = batch[0]
        // A failed result is rethrown with its message, so the getOrThrow that follows cannot
        // fail.
        first.exceptionOrNull()?.let {
            throw IllegalStateException("LLM 书籍初始化失败：${it.message}")
        }
        val output = first.getOrThrow()
        onProgress("正在解析 LLM 返回…")
        val root = robustParseObject(output)
            ?: throw IllegalStateException("LLM 返回内容无法解析为 JSON：${output.replace("\n", " ").take(120)}")
        val arr = root.optJSONArray("characters")
            ?: throw IllegalStateException("返回 JSON 缺少 characters 字段")
        if (arr.length() == 0) throw IllegalStateException("LLM 未返回任何角色")
        // 筛出可用的角色条目，再交给 backfillCharacterJsons 补齐。
        val filteredArr = usableCharacterJsons(arr, maxCharacters)
        // Passing includeInitializationFields = true makes backfill prompts also request
        // importance, voice and scenes. Added characters then get the same treatment in the loop
        // below.
        val finalArr = backfillCharacterJsons(
            bookId = bookId,
            text = text,
            initial = filteredArr,
            maxCharacters = maxCharacters,
            settings = settings,
            includeInitializationFields = true,
            onProgress = onProgress
        )

        // ——概要 + 角色——
        onProgress("正在保存角色库与简介…")
        // Same replace-then-insert order as the basic pass.
        characterImageDao.deleteByBook(bookId)
        characterDao.deleteByBook(bookId)
        // Clears grounded scenes for every character of every book, not only this one. This book's
        // new characters get fresh UUIDs, and the loop below adds them again.
        groundedScenesCache.clear()
        val now = System.currentTimeMillis()
        val characters = ArrayList<Character>()
        // For each character, builds the domain object, then copies in the voice (the model's line
        // or fallbackVoice), a new random voice seed and the parsed importance. Grounded scenes
        // are cached under the new id only when at least one scene has a tag.
        for ((idx, c) in finalArr.withIndex()) {
            val character = jsonToCharacter(c, bookId, idx, now)
            val voiceLine = c.optString("voice").trim()
            // LLM 没给 voice 时用 fallbackVoice 兜底
            val resolvedVoice = voiceLine.ifBlank { fallbackVoice(character) }
            // 每个角色分配一颗音色种子
            val voiceSeed = newVoiceSeed()
            val importance = parseImportance(c.optString("importance"))
            val finalCharacter = character.copy(voice = resolvedVoice, voiceSeed = voiceSeed, importance = importance)
            characters.add(finalCharacter)
            // 解析出的原著场景按角色 id 缓存在内存中。
            val groundedScenes = parseGroundedScenes(c.optJSONArray("scenes"))
            if (groundedScenes != null) {
                groundedScenesCache[finalCharacter.id] = groundedScenes
            }
        }
        if (characters.isEmpty()) {
            throw IllegalStateException("LLM 返回了 JSON，但没有可保存的有效角色。请重试或换更稳定的模型。")
        }
        // 兜底：没有主角时把第一个角色设为主角（LLM 已按重要度排序）。
        if (characters.none { it.importance == 0 }) {
            characters[0] = characters[0].copy(importance = 0)
        }
        // 分析结果写入数据库。
        characterDao.insertCharacters(characters.map { it.toEntity() })
        // 清理分析中间文件。
        fileStorage.clearAnalysisChunks(bookId)

        // Summary and highlights are optional; optString gives an empty string when the model left
        // them out.
        val summary = root.optString("summary").trim()
        val highlights = root.optString("highlights").trim()
        val prompts = ArrayList<String>(4)
        // Only non-blank prompt_en values are kept, so coverPrompts can hold fewer than the four
        // requested, or none when covers is absent.
        val covers = root.optJSONArray("covers")
        if (covers != null) {
            for (i in 0 until covers.length()) {
                val p = covers.optJSONObject(i)?.optString("prompt_en")?.trim().orEmpty()
                if (p.isNotBlank()) prompts.add(p)
            }
        }

        onProgress("书籍初始化文字部分完成，共 ${characters.size}/$maxCharacters 个角色。")
        return BookAnalysis(
            characters = characters,
            summary = summary,
            highlights = highlights,
            coverPrompts = prompts
        )
    }

    /**
     * Rejects an entry with a blank name, a name containing any placeholder word
     * (case-insensitive, so "Unknown" counts), or a serialized body with at least two distinct
     * placeholder signals. A body that says "待补充" in five fields still counts as one signal and
     * passes.
     */
    private fun isUsableCharacterJson(c: JSONObject): Boolean {
        val name = c.optString("name").trim()
        if (name.isBlank()) return false

        val placeholders = listOf("角色一", "角色二", "角色三", "角色四", "待补充", "未知", "unknown")
        if (placeholders.any { name.contains(it, ignoreCase = true) }) return false

        val serialized = c.toString()
        val placeholderSignals = listOf("待补充", "原始描述无法识别", "unknown")
        val placeholderFieldCount = placeholderSignals.count { serialized.contains(it, ignoreCase = true) }
        return placeholderFieldCount < 2
    }

    /**
     * Keeps usable entries in reply order, drops later duplicates by normalized name, and stops at
     * maxCharacters. Entries that are not JSON objects are skipped.
     */
    private fun usableCharacterJsons(arr: JSONArray, maxCharacters: Int): List<JSONObject> {
        val seen = hashSetOf<String>()
        return buildList {
            for (i in 0 until arr.length()) {
                val c = arr.optJSONObject(i) ?: continue
                if (!isUsableCharacterJson(c)) continue
                val key = normalizedCharacterName(c.optString("name"))
                if (key.isBlank() || !seen.add(key)) continue
                add(c)
                if (size >= maxCharacters) break
            }
        }
    }

    /**
     * Starts from the first maxCharacters of initial and asks the model each round for only the
     * missing count, excluding names already accepted. Returns at most maxCharacters entries,
     * possibly fewer once the allowed rounds are used up.
     */
    private suspend fun backfillCharacterJsons(
        bookId: String,
        text: String,
        initial: List<JSONObject>,
        maxCharacters: Int,
        settings: AIServiceSettings,
        includeInitializationFields: Boolean,
        onProgress: (String) -> Unit
    ): List<JSONObject> {
        // initial is already capped by usableCharacterJsons, but take keeps the size rule for any
        // caller.
        val accepted = initial.take(maxCharacters).toMutableList()
        // seen holds normalized names, so a backfill reply that repeats an accepted name with
        // different case or spacing is rejected.
        val seen = accepted.mapTo(linkedSetOf()) { normalizedCharacterName(it.optString("name")) }
        var round = 0
        // Runs at most CHARACTER_BACKFILL_ATTEMPTS rounds. round is increased first, so a failed
        // round also uses up an attempt.
        while (accepted.size < maxCharacters && round < CHARACTER_BACKFILL_ATTEMPTS) {
            coroutineContext.ensureActive()
            round++
            val missing = maxCharacters - accepted.size
            val existing = accepted.joinToString("、") { it.optString("name").trim() }
            onProgress("角色数量不足（${accepted.size}/$maxCharacters），正在补充其余 $missing 个，第 $round/$CHARACTER_BACKFILL_ATTEMPTS 轮…")

            // The extra fields are spliced into the template only for book initialization, so
            // those added entries carry importance, voice and scenes like the first batch.
            val initializationRules = if (includeInitializationFields) {
                """
  "importance": "主角/配角/次要",
  "voice": "性别·具体年龄·音质·语速·气质，40字内",
  "scenes": [{"period_cn":"时期短标签","scene_cn":"原文真实场景短标签"}],
                """.trimIndent()
            } else {
                ""
            }
            val prompt = """
上一轮只提取出 ${accepted.size} 个角色，没有达到目标 $maxCharacters 个。请从原文中继续找出恰好 $missing 个真实存在、较重要且尚未列出的角色。
必须排除这些已有角色及其同一人物别名：$existing
不要重复已有角色，不要编造，不要输出占位名。只输出严格 JSON，不要 Markdown：
{
  "characters": [
    {
      "id": "char_extra_01",
      "name": "原文具体姓名或明确称呼",
      "role": "身份/关系/剧情功能",
$initializationRules
      "appearance": {
        "face": "性别·具体年龄·气质及五官",
        "hair": "发型发色长短",
        "body": "身高胖瘦骨架体态",
        "notable_marks": "稳定识别点",
        "age": "带数字感的年龄",
        "era": "朝代/年代/世界观",
        "clothing": "典型穿着"
      },
      "personality": ["性格关键词"],
      "visual_anchor": "English identity anchor"
    }
  ]
}
characters 数组应尽量返回 $missing 个；字段使用短句，把输出空间优先留给足够数量的角色。

书籍文本：
$text
""".trim()
            // The token budget grows with the missing count: 1300 or 900 per character plus 2000,
            // clamped to 4000..18000. For example, 3 missing with initialization fields gives
            // 5900, while 1 missing without them gives 2900, raised to 4000. Each round uses its
            // own id suffix.
            val batch = macLLMService.runBatch(
                listOf(
                    LlmRequest(
                        messages = listOf(
                            "system" to "你是小说角色资料编辑。只输出严格 JSON。",
                            "user" to prompt
                        ),
                        maxTokens = (if (includeInitializationFields) 1300 else 900)
                            .times(missing)
                            .plus(2000)
                            .coerceIn(4000, 18000),
                        temperature = 0.15
                    )
                ),
                settings,
                "character-backfill-$bookId-$round"
            )
            // A failed call or an unreadable reply moves on to the next round without reaching the
            // early-stop check below.
            val raw = batch[0].getOrNull() ?: continue
            val arr = robustParseObject(raw)
                ?.optJSONArray("characters")
                ?: continue
            val beforeSize = accepted.size
            // Candidates are filtered and deduplicated among themselves and capped at missing,
            // then checked against names accepted earlier.
            for (candidate in usableCharacterJsons(arr, maxCharacters = missing)) {
                val key = normalizedCharacterName(candidate.optString("name"))
                if (key.isNotBlank() && seen.add(key)) {
                    accepted += candidate
                }
                if (accepted.size >= maxCharacters) break
            }
            // Stop early when a round adds nothing new.
            if (accepted.size == beforeSize) break
        }
        return accepted.take(maxCharacters)
    }

    /**
     * Key used to compare names for duplicates: it trims, lowercases and removes whitespace,
     * middle dots and bullets. " Li·Ming " and "li ming" both become "liming".
     */
    private fun normalizedCharacterName(name: String): String =
        name.trim().lowercase().replace(Regex("[\\s·•]+"), "")

    // Samples the head, middle and tail of the book so the excerpt fits within the limit.
    private fun buildSinglePassBookInput(text: String, limit: Int): String {
        // Returns the text unchanged when it fits. Otherwise it gives half the budget to the head,
        // 30% to a slice centred in the book and the rest to the tail. With limit 10000 and a
        // 50000-char text, that is head 5000, middle 3000 starting at 23500, and the last 2000
        // chars. Limits below 2000 are raised to 2000.
        val cap = limit.coerceAtLeast(2000)
        if (text.length <= cap) return text
        val headLen = (cap * SINGLE_PASS_HEAD_RATIO).toInt().coerceIn(1, cap - 1)
        val middleLen = (cap * SINGLE_PASS_MIDDLE_RATIO).toInt().coerceAtLeast(1)
        val tailLen = (cap - headLen - middleLen).coerceAtLeast(1)
        val head = text.take(headLen)
        // The coercions keep the three slices in order and non-overlapping, even when the text is
        // only slightly longer than cap.
        val middleStart = ((text.length - middleLen) / 2).coerceAtLeast(headLen)
        val middle = text.substring(middleStart, minOf(text.length, middleStart + middleLen))
        val tailStart = (text.length - tailLen).coerceAtLeast(middleStart + middleLen)
        val tail = text.substring(tailStart)
        return buildString {
            appendLine("【全书开头节选】")
            appendLine(head)
            appendLine()
            appendLine("【全书中段节选】")
            appendLine(middle)
            appendLine()
            appendLine("【全书结尾节选】")
            append(tail)
        }
    }

    /**
     * Collects the distinct non-blank names from a partial result's characters array, in
     * first-seen order.
     */
    private fun extractNamesFromPartial(partial: JSONObject): List<String> {
        val arr = partial.optJSONArray("characters") ?: return emptyList()
        return (0 until arr.length()).mapNotNull {
            arr.optJSONObject(it)?.optString("name")?.trim()
        }.filter { it.isNotBlank() }.distinct()
    }

    // ---------------------------------------------------------------- analyze

    private fun buildAnalyzeMessages(chunk: String, index: Int, total: Int): List<Pair<String, String>> {
        // Builds the system and user messages for one chunk, labelled index/total. The prompt asks
        // for a chunk summary, the era background and at most CHUNK_CHARACTER_CAP characters with
        // evidence, which matches the era_background and characters keys that naiveMerge reads.
        val user = """
请从下面书籍片段中提取可用于人物视觉基准库的信息。片段 $index/$total。

输出 JSON，结构如下：
{
  "summary": "本段剧情一句话概要 + 大致处于故事哪个阶段(开端/发展/高潮/结局)",
  "era_background": {
    "period": "时代/年代",
    "location": "主要地点",
    "social_context": "社会背景",
    "visual_style": "整体视觉风格"
  },
  "characters": [
    {
      "name": "角色名",
      "aliases": ["别名"],
      "role": "身份/关系",
      "appearance": {
        "face": "先点明性别(男/女)·年龄段·气质，再写脸型五官",
        "hair": "发型发色",
        "body": "身高·体型(胖瘦壮)·体态",
        "notable_marks": "标志性特征"
      },
      "clothing_common": ["常见穿着"],
      "personality": ["性格关键词"],
      "evidence": "片段依据，简短"
    }
  ]
}

要求：
1. 原文明确描写优先；原文没说明时，按身份、年龄、时代、阶层和情境做克制合理的推断（推断在 evidence 标注"推断"）。
2. appearance.face 必须先点明【性别(男/女)、年龄段、整体气质】，再写足够细：脸型、眉形、眼型与眼神、鼻梁高低、嘴唇厚薄、颧骨高低、肤色深浅、皱纹或胡须、惯常神情；appearance.hair 写发型、发量、发色、长短、束法。
3. appearance.body 必须把体型写清楚、能让人一眼区分：身高感、胖瘦壮、骨架宽窄、肩背、四肢比例、体态步态。notable_marks 写最容易稳定识别、且能把此人和别人区分开的锚点。
4. clothing_common 提取穿着材质、颜色、配饰、阶层/时代痕迹；personality 要能转成表情和姿态。
5. 多个角色之间必须在性别、身高、体型胖瘦、年龄、脸型、肤色、气质上明显拉开差距，绝不能都写成相似的"俊美/清秀/高挑"模板。
6. 不确定就写"未明确"，别把无依据细节当成原文事实。角色优先选反复出现、对剧情重要、视觉上可区分的人。
7. summary 一句话即可：点出本段的关键事件/转折、地点和所处故事阶段。
8. 本段最多提取最重要的 $CHUNK_CHARACTER_CAP 个角色（反复出现、对剧情重要、视觉可区分的优先）；次要或一闪而过的可省略，避免输出过长被截断。

书籍片段：
$chunk
""".trim()
        return listOf(
            "system" to "你是资深影视美术设定师和小说改编视觉总监。你只输出严格 JSON，不要解释。",
            "user" to user
        )
    }

    /**
     * 健壮解析:截断的 JSON 不能整体整件丢掉。按顺序尝试——
     * 1) 严格解析  2) 就地修复(补齐未闭合引号/括号、去尾逗号)后解析
     * 3) 逐个抢救 [key] 数组里已闭合、完整的角色对象。
     * 抢救路径保证:哪怕一段因太长被截断,只要前面有完整角色就能拿回来。
     */
    private fun robustParseObject(raw: String, salvageKey: String = "characters"): JSONObject? {
        // Each return inside runCatching exits the whole function on success, while a parse
        // exception is caught and the next strategy runs. A bare array reply is wrapped under
        // salvageKey, so callers always read the same key. Blank extracted text returns null at
        // once.
        val text = macLLMService.extractJson(raw)
        if (text.isBlank()) return null
        // 1) 严格
        runCatching { return JSONObject(text) }
        // 顶层就是数组：包进 {key: [...]}。
        runCatching { return JSONObject().put(salvageKey, JSONArray(text)) }
        // 2) 修复后严格
        val repaired = repairJson(text)
        runCatching { return JSONObject(repaired) }
        // 修复后再试一次数组形态
        runCatching {
            if (repaired.isNotBlank()) return JSONObject().put(salvageKey, JSONArray(repaired))
        }
        // 3) 逐对象抢救
        val salvaged = salvageObjectsUnderKey(text, salvageKey)
        if (salvaged.length() > 0) {
            return JSONObject().put(salvageKey, salvaged)
        }
        return null
    }

    /**
     * 就地修复截断 JSON:补未闭合引号,按出现顺序用栈匹配补齐未闭合的 ] }(正确嵌套),
     * 并去掉尾随逗号。
     */
    private fun repairJson(input: String): String {
        // A single pass copies the text and tracks string and escape state, so brackets inside
        // strings are ignored, and it pushes the expected closer for each opener. For example,
        // {"a":[1,2, leaves the closers } and ] on the stack, loses its trailing comma and becomes
        // {"a":[1,2]}.
        var s = input.trim()
        if (s.isEmpty()) return s

        val stack = ArrayDeque<Char>() // 期望闭合字符
        val sb = StringBuilder(s.length + 16)
        var inString = false
        var escape = false
        for (ch in s) {
            if (inString) {
                sb.append(ch)
                if (escape) {
                    escape = false
                } else if (ch == '\\') {
                    escape = true
                } else if (ch == '"') {
                    inString = false
                }
                continue
            }
            when (ch) {
                '"' -> { inString = true; sb.append(ch) }
                '{' -> { stack.addLast('}'); sb.append(ch) }
                '[' -> { stack.addLast(']'); sb.append(ch) }
                '}', ']' -> {
                    // Any closer pops the innermost expectation without checking its type. Stray
                    // or mismatched closers are copied as they are.
                    if (stack.isNotEmpty()) stack.removeLast()
                    sb.append(ch)
                }
                else -> sb.append(ch)
            }
        }
        // An unterminated string, such as a reply cut off inside a value, is closed before the
        // missing closers are appended.
        if (inString) sb.append('"')
        s = sb.toString()
        // 去尾随逗号 [1,2,] / {a:1,}
        s = s.trimEnd()
        s = s.replace(Regex(",\\s*$"), "")
        // Removes a comma directly before a closer, so [1,2,] becomes [1,2].
        s = s.replace(Regex(",\\s*([}\\]])"), "$1")
        // 按栈逆序补齐未闭合的 ] / }
        while (stack.isNotEmpty()) {
            // Closers are appended innermost first. Each time, a comma left at the end is
            // stripped, so the result never ends in ",]" or ",}".
            s = s.trimEnd().replace(Regex(",\\s*$"), "") + stack.removeLast()
        }
        return s
    }

    /**
     * 逐个抢救 "key":[ ... ] 数组里已完整闭合的 {...} 对象。
     * 正确处理字符串内的引号/括号与转义,只收完整对象。
     */
    private fun salvageObjectsUnderKey(text: String, key: String): JSONArray {
        // Scans the array under key, or from the first "[" in the text when the key is absent, and
        // collects each complete top-level object. Scanning stops at the array's closing "]" or at
        // the first object that never closes.
        val out = JSONArray()
        val keyIdx = text.indexOf("\"$key\"")
        val arrStart = text.indexOf('[', if (keyIdx >= 0) keyIdx else 0)
        if (arrStart < 0) return out

        var i = arrStart + 1
        val n = text.length
        while (i < n) {
            // 跳到下一个对象开头 {
            while (i < n && text[i] != '{') {
                if (text[i] == ']') return out // 数组自然结束
                i++
            }
            if (i >= n) break
            // 扫描到该对象匹配的 }(字符串感知)
            var depth = 0
            var inStr = false
            var esc = false
            var end = -1
            // Depth counting ignores braces inside strings and after escaped quotes, so a value
            // like "a}b" does not end the object early.
            for (j in i until n) {
                val ch = text[j]
                if (inStr) {
                    if (esc) esc = false
                    else if (ch == '\\') esc = true
                    else if (ch == '"') inStr = false
                    continue
                }
                when (ch) {
                    '"' -> inStr = true
                    '{' -> depth++
                    '}' -> {
                        depth--
                        if (depth == 0) { end = j; break }
                    }
                }
            }
            if (end < 0) break // 该对象也残缺,结束
            val objText = text.substring(i, end + 1)
            // runCatching drops an object that is balanced but still invalid JSON, and the scan
            // continues after it.
            runCatching { out.put(JSONObject(objText)) }
            i = end + 1
        }
        return out
    }

    // ---------------------------------------------------------------- merge（无引擎 = 纯本地合并，不调模型）

    /**
     * 不依赖引擎的确定性合并:按角色名去重,保留 aliases / appearance / 常见穿着 / evidence 等字段,
     * 取首个非空 era_background。
     */
    private fun naiveMerge(partials: List<JSONObject>): Pair<JSONObject?, List<JSONObject>> {
        // Merges per-chunk results locally. The first copy of each name is kept, and only the
        // top-level keys it lacks are taken from later copies, so nested objects such as
        // appearance are not combined field by field. era is the first non-empty era_background.
        // For example, if A appears without aliases in chunk 1 and with aliases in chunk 2, A
        // keeps chunk 1's fields, gains aliases and has a count of 2.
        val order = LinkedHashMap<String, JSONObject>()
        // 每个角色在多少个分片里出现——用于合并后按"戏份"重要性排序
        val appearances = HashMap<String, Int>()
        var era: JSONObject? = null
        for (p in partials) {
            if (era == null) {
                val e = p.optJSONObject("era_background")
                if (e != null && e.length() > 0) era = e
            }
            val chars = p.optJSONArray("characters") ?: continue
            for (i in 0 until chars.length()) {
                val c = chars.optJSONObject(i) ?: continue
                // The id stands in when name is blank, and entries with neither are dropped.
                val name = c.optString("name").ifBlank { c.optString("id") }.trim()
                if (name.isEmpty()) continue
                val existing = order[name]
                if (existing == null) {
                    order[name] = c
                    appearances[name] = 1
                } else {
                    appearances[name] = (appearances[name] ?: 1) + 1
                    // 把缺失的字段从后出现的分片补全
                    for (k in c.keys()) {
                        val v = c.opt(k) ?: continue
                        if (!existing.has(k)) existing.put(k, v)
                    }
                }
            }
        }
        // 按出现频次（戏份）降序排列，把主角排到前面。
        val orderedNames = order.keys.sortedWith(CountDescendingComparator(appearances))
        // order holds every key in orderedNames, so the non-null assertion cannot fail.
        return era to orderedNames.map { order[it]!! }
    }

    // Merges candidate characters via the LLM. Large candidate lists are merged in groups of 16
    // first, then the group results are merged once more. On any failure the first
    // maxCharacters candidates are returned unchanged.
    private suspend fun mergeRefine(
        era: JSONObject?,
        candidates: List<JSONObject>,
        maxCharacters: Int,
        settings: AIServiceSettings,
        onProgress: (String) -> Unit
    ): List<JSONObject> {
        // Empty input returns without a model call.
        if (candidates.isEmpty()) return emptyList()
        return try {
            // Up to 16 candidates use one call. Forty candidates become groups of 16, 16 and 8:
            // three calls whose combined results go to a fourth call.
            if (candidates.size <= 16) {
                mergeOnce(era, candidates, maxCharacters, settings)
            } else {
                val groups = candidates.chunked(16)
                val merged = ArrayList<JSONObject>()
                for ((i, group) in groups.withIndex()) {
                    onProgress("精炼候选角色 第 " + (i + 1) + "/" + groups.size + " 组…")
                    merged.addAll(mergeOnce(era, group, maxCharacters, settings))
                }
                mergeOnce(era, merged, maxCharacters, settings)
            }
        } catch (e: Exception) {
            // mergeOnce throws on a failed call, unreadable JSON or an empty list, and all of
            // these land here, as do errors from any group round.
            candidates.take(maxCharacters)
        }
    }

    private suspend fun mergeOnce(
        era: JSONObject?,
        items: List<JSONObject>,
        maxCharacters: Int,
        settings: AIServiceSettings
    ): List<JSONObject> {
        // Only the non-blank descriptive fields of each candidate are sent to the model
        val array = JSONArray()
        // Each candidate is cut down to eight descriptive keys, dropping evidence and other
        // fields. Keys whose value is null or prints as blank are left out.
        for (item in items) {
            val slim = JSONObject()
            for (key in listOf(
                "name", "aliases", "role", "appearance", "clothing",
                "clothing_common", "personality", "visual_anchor"
            )) {
                val value = item.opt(key)
                if (value != null && value.toString().isNotBlank()) {
                    slim.put(key, value)
                }
            }
            array.put(slim)
        }
        // A missing era is sent as an empty JSON object.
        val eraText = (era ?: JSONObject()).toString()
        // The instruction text is fixed; only the era JSON, maxCharacters and the slimmed
        // candidate array are inserted into it.
        val prompt = ("\n\u4e0b\u9762\u662f\u4e00\u672c\u4e66\u5206\u6bb5\u63d0\u70bc\u51fa\u7684\u591a\u4efd\u89d2\u8272\u4fe1\u606f\u3002\u8bf7\u5408\u5e76\u3001\u53bb\u91cd(\u540c\u540d/\u522b\u540d/\u660e\u663e\u540c\u4e00\u4eba\u5408\u6210\u4e00\u4e2a)\u3001\u628a\u5404\u6bb5\u7ec6\u8282\u878d\u5408\u8865\u5168\uff0c\u5f97\u5230\u66f4\u7acb\u4f53\u4e30\u5bcc\u7684\u89d2\u8272\u57fa\u51c6\u6863\u6848\u3002\n\n\u65f6\u4ee3\u80cc\u666f\uff1a" +
                eraText + "\n\u6700\u591a\u4fdd\u7559 " + maxCharacters +
                " \u4e2a\u4e3b\u8981\u89d2\u8272\u3002\n\n\u8f93\u51fa JSON\uff0c\u7ed3\u6784\u5fc5\u987b\u5982\u4e0b\uff1a\n{\n  \"characters\": [\n    {\n      \"id\": \"char_01\",\n      \"name\": \"\",\n      \"role\": \"\",\n      \"appearance\": { \"face\": \"\", \"hair\": \"\", \"body\": \"\", \"notable_marks\": \"\" },\n      \"personality\": [\"\"],\n      \"visual_anchor\": \"English prompt core that locks the same face, body, hair, clothing identity, and distinctive marks\"\n    }\n  ]\n}\n\n\u8981\u6c42\uff1a\n1. \u628a\u591a\u6bb5\u91cc\u540c\u4e00\u89d2\u8272\u7684\u4fe1\u606f\u878d\u5408\u8865\u5168\uff0c\u76f8\u8c8c\u548c\u4f53\u578b\u5199\u5f97\u8d8a\u5177\u4f53\u8d8a\u597d\uff1aface \u542b\u8138\u578b\u3001\u7709\u773c\u3001\u9f3b\u6881\u3001\u5634\u5507\u3001\u98a7\u9aa8\u3001\u80a4\u8272\u3001\u660e\u786e\u5e74\u9f84\u3001\u795e\u60c5\u6c14\u8d28\uff1bhair \u542b\u53d1\u578b\u53d1\u91cf\u53d1\u8272\u675f\u6cd5\uff1bbody \u5fc5\u987b\u5199\u6e05\u4f53\u578b\u2014\u2014\u8eab\u9ad8\u611f\u3001\u80d6\u7626\u58ee\u3001\u9aa8\u67b6\u3001\u80a9\u80cc\u3001\u6bd4\u4f8b\u3001\u4f53\u6001\u3002\n2. \u3010\u5173\u952e\u00b7\u533a\u5206\u5ea6\u3011\u628a\u6240\u6709\u89d2\u8272\u653e\u5728\u4e00\u8d77\u9010\u4e00\u5bf9\u6bd4\uff0c\u786e\u4fdd\u5f7c\u6b64\u660e\u663e\u4e0d\u540c\uff1a\u5728\u8eab\u9ad8\u3001\u4f53\u578b\u80d6\u7626\u3001\u5e74\u9f84\u3001\u8138\u578b\u3001\u80a4\u8272\u3001\u6c14\u8d28\u4e0a\u4e3b\u52a8\u62c9\u5f00\u5dee\u8ddd\uff0c\u7edd\u4e0d\u5141\u8bb8\u591a\u4e2a\u89d2\u8272\u649e\u6210\u76f8\u4f3c\u6a21\u677f\u3002\u6bcf\u4e2a\u89d2\u8272\u81f3\u5c11\u6709 1-2 \u4e2a\u72ec\u6709\u4f53\u8c8c\u6807\u5fd7\u5199\u8fdb notable_marks\u3002\n3. visual_anchor \u7528\u82f1\u6587\uff0c\u662f\u7a33\u5b9a\u8eab\u4efd\u951a\u70b9\uff0c\u4e14\u5fc5\u987b\u663e\u5f0f\u5199\u51fa\u6b64\u89d2\u8272\u533a\u522b\u4e8e\u5176\u4ed6\u89d2\u8272\u7684\u4f53\u8c8c\u70b9(\u4f8b: taller and leaner than the others / short and stocky and older / round-faced with a heavy build)\uff1asame face identity, same body proportions, same hairstyle, distinctive build and height, distinctive facial features, distinctive clothing\uff1b\u4e3b\u8981\u89d2\u8272\u4e4b\u95f4\u4e0d\u80fd\u5171\u7528\u8fd1\u4f3c\u951a\u70b9\u3002\n4. \u4e0d\u8981\u5199\"unknown/\u672a\u660e\u786e\"\u8fdb\u82f1\u6587\uff1b\u4e0d\u786e\u5b9a\u7684\u7528\u6734\u7d20\u3001\u65f6\u4ee3\u9002\u914d\u7684\u9ed8\u8ba4\u63cf\u8ff0\u6982\u62ec\u3002\n\n\u5206\u6bb5\u4fe1\u606f\uff1a\n" +
                array + "\n").trim()

        // A single request is sent with no job id. Its result is read with getOrThrow, so a failed
        // call reaches mergeRefine's catch.
        val results = macLLMService.runBatch(
            listOf(
                LlmRequest(
                    listOf(
                        "system" to "你是影视概念设计总监。你只输出严格 JSON，不要解释。",
                        "user" to prompt
                    ),
                    6144,
                    0.2
                )
            ),
            settings
        )
        val text = results[0].getOrThrow()
        val obj = robustParseObject(text) ?: throw IllegalStateException("merge JSON 无法解析")
        val characters = obj.optJSONArray("characters")
            ?: throw IllegalStateException("merge JSON 无 characters")
        val merged = ArrayList<JSONObject>()
        // Non-object entries are skipped. An empty result is treated as an error so the caller
        // falls back to the raw candidates.
        for (i in 0 until characters.length()) {
            val character = characters.optJSONObject(i)
            if (character != null) {
                merged.add(character)
            }
        }
        if (merged.isEmpty()) {
            throw IllegalStateException("merge 返回空角色")
        }
        return merged
    }

    // 0 = main, 1 = supporting (default), 2 = minor
    private fun parseImportance(s: String): Int = when {
        // Checks main-role keywords first, then minor, and otherwise defaults to 1. For example,
        // "主要配角" maps to 0 because it contains "主要", and a blank value maps to 1.
        s.contains("主角") || s.contains("主要") || s.trim() == "0" -> 0
        s.contains("次要") || s.contains("龙套") || s.trim() == "2" -> 2
        else -> 1
    }

    /**
     * Returns null rather than an empty list for a missing or empty array, or when no entry has a
     * tag, so callers can skip caching. Entries with only one of the two tags are kept.
     */
    private fun parseGroundedScenes(arr: JSONArray?): List<CharacterScene>? {
        if (arr == null || arr.length() == 0) return null
        val scenes = ArrayList<CharacterScene>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val period = obj.optString("period_cn").trim()
            val scene = obj.optString("scene_cn").trim()
            if (period.isNotEmpty() || scene.isNotEmpty()) {
                scenes.add(CharacterScene(period, scene))
            }
        }
        return scenes.takeIf { it.isNotEmpty() }
    }

    /**
     * Builds a domain Character with a fresh random UUID, so re-analysis never reuses earlier ids.
     * createdAt is now plus the index, which keeps the reply's order.
     */
    private fun jsonToCharacter(c: JSONObject, bookId: String, index: Int, now: Long): Character {
        val appearanceJson = c.optJSONObject("appearance") ?: JSONObject()
        val role = c.optString("role")
        val face = appearanceJson.optString("face")
        val body = appearanceJson.optString("body")
        // Accepts notableMarks in camelCase when the snake_case key is missing.
        val marks = appearanceJson.optString("notable_marks")
            .ifBlank { appearanceJson.optString("notableMarks") }
        val hair = appearanceJson.optString("hair")
        val era = appearanceJson.optString("era")
        // When the model's age text lacks a concrete number, the age is normalized using face,
        // body, marks, role and visual anchor as context.
        val age = normalizeCharacterAge(
            appearanceJson.optString("age"),
            listOf(face, body, marks, role, c.optString("visual_anchor")).joinToString(" ")
        )
        val clothing = appearanceJson.optString("clothing")
        val appearance = CharacterAppearance(face, hair, body, marks, era, age, clothing)

        // personality may come as a JSON array or as a delimited string
        val personality = ArrayList<String>()
        // A string personality is split on Chinese and ASCII commas, the enumeration comma and
        // both kinds of semicolon.
        when (val raw = c.opt("personality")) {
            is JSONArray -> {
                for (i in 0 until raw.length()) {
                    val trait = raw.optString(i).trim()
                    if (trait.isNotEmpty()) personality.add(trait)
                }
            }
            is String -> {
                raw.split("、", "，", ",", ";", "；")
                    .map { it.trim() }
                    .filterTo(personality) { it.isNotEmpty() }
            }
        }
        // When neither branch produced traits, for example for a non-string scalar or a string of
        // only separators, the whole value's text becomes one trait if it is not blank.
        if (personality.isEmpty()) {
            val trait = c.optString("personality").trim()
            if (trait.isNotEmpty()) personality.add(trait)
        }

        // The name falls back to the id, then to a numbered label counting from 1.
        val name = c.optString("name").ifBlank {
            c.optString("id").ifBlank { "角色" + (index + 1) }
        }
        return Character(
            UUID.randomUUID().toString(),
            bookId,
            name,
            role,
            appearance,
            personality,
            c.optString("visual_anchor"),
            "",
            createdAt = now + index
        )
    }

    /**
     * Returns the raw age unchanged when it already names a number or range. Otherwise it maps the
     * raw text, or, when that is blank, a bucket guessed from the context, to a fixed bucket with
     * an approximate age. "青年" becomes "青年（约二十多岁）", a blank age with "老者" in the context becomes
     * "老年（约六十岁以上）", and raw text matching no bucket is kept with an estimate note.
     */
    private fun normalizeCharacterAge(rawAgeDescription: String, descriptionForInference: String): String {
        val normalizedRaw = rawAgeDescription.trim()
        if (normalizedRaw.isNotBlank() && hasSpecificAgeSignal(normalizedRaw)) {
            return normalizedRaw
        }
        val inferred = normalizedRaw.ifBlank { inferAgeBucket(descriptionForInference) }.trim()
        if (inferred.isBlank()) return ""
        return when {
            inferred.contains("儿童") || inferred.contains("孩子") || inferred.contains("孩童") || inferred.contains("幼童") || inferred.contains("童年") ->
                "儿童（约七八岁）"
            inferred.contains("少年") || inferred.contains("少女") ->
                "少年（约十五六岁）"
            // "成年" matches only as the whole string, so longer text containing it falls through to
            // later checks.
            inferred.contains("青年") || inferred.contains("年轻") || inferred == "成年" ->
                "青年（约二十多岁）"
            inferred.contains("壮年") || inferred.contains("青壮") ->
                "青壮年（约三十岁上下）"
            inferred.contains("中年") ->
                "中年（约四十岁上下）"
            inferred.contains("老年") || inferred.contains("老人") || inferred.contains("老妇") || inferred.contains("老者") || inferred.contains("年长") || inferred.contains("年迈") || inferred.contains("暮年") ->
                "老年（约六十岁以上）"
            // Only raw text can reach this branch, because a bucket from inferAgeBucket always
            // matches one of the branches above.
            normalizedRaw.isNotBlank() ->
                "${normalizedRaw}（年龄未明，约略估计）"
            else -> ""
        }
    }

    private fun hasSpecificAgeSignal(raw: String): Boolean {
        // The regex accepts a digit count followed by the age character, a digit range, or digits
        // followed by "多", such as "17岁", "15-18岁" or "30多".
        if (Regex("\\d+\\s*[岁歲]|\\d+\\s*-\\s*\\d+\\s*[岁歲]|\\d+\\s*多[岁歲]?").containsMatchIn(raw)) {
            return true
        }
        // Chinese numeral phrases count as specific, and so does any text containing "约" or "上下",
        // so "约中年" is returned as it stands.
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
        // The first matching branch wins, checked from youngest to oldest. A description with both
        // "年轻" and "白发" is placed in 青年, and "叔" or "夫人" anywhere puts it in 中年.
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
     * Plans scenes for one character, preferring grounded scenes from book initialization, and
     * falls back to numbered placeholders when planning yields nothing. It then pads to
     * imagesPerChar and renders. Unlike generateBookImages, it does not read scenePlanCache.
     */
    override suspend fun generateImagesForCharacter(
        characterId: String,
        imagesPerChar: Int,
        onProgress: (done: Int, total: Int) -> Unit
    ): Result<Unit> = runCatching {
        val ai = settingsRepository.getAIServiceSettings().getOrElse { e ->
            error("未配置 AI 服务：${e.message}")
        }
        // Missing image settings fall back to defaults and are normalized once, before rendering.
        val img = settingsRepository.getImageGenerationSettings().getOrDefault(ImageGenerationSettings()).normalized()
        val char = characterDao.getCharacter(characterId)?.toDomain() ?: error("角色不存在")

        // Grounded scenes exist only for characters saved by the full initialization pass in this
        // process; otherwise planning is unguided.
        val grounded = groundedScenesCache[char.id]
        val scenes = planScenes(char, imagesPerChar, ai, grounded)
            .ifEmpty { fallbackScenes(imagesPerChar) }
        val padded = padScenes(scenes, imagesPerChar)
        renderScenes(char, imagesPerChar, padded, ai, img, onProgress)
    }

    /** 为角色的每个场景生成立绘：已有同场景图片的跳过，生成成功的写入数据库。 */
    private suspend fun renderScenes(
        character: Character,
        imagesPerChar: Int,
        scenes: List<CharacterScene>,
        serviceSettings: AIServiceSettings,
        imageSettings: ImageGenerationSettings,
        onImageGenerated: (Int, Int) -> Unit
    ) {
        // Generates one image per scene, in order, with a seed that is the same on every run.
        // Exceptions from the DAO or the cancellation check escape to the caller.
        val characterId = character.id
        val existingImages = characterImageDao.getImagesByCharacterOnce(characterId)
        // Labels of saved images are kept as a list of occurrences. Each matching scene removes
        // one occurrence, so two saved images with the same label skip two scenes, not every scene
        // with that label.
        val existingScenes = existingImages.map { it.scene }.toMutableList()
        var imageProgress = 0
        // Reports 0 before the loop. Progress counts processed scenes, including skipped and
        // failed ones, against imagesPerChar.
        onImageGenerated(imageProgress, imagesPerChar)

        // A blank art style falls back to DEFAULT_STYLE for the prompt text, while isRealistic is
        // judged on the raw setting.
        val style = imageSettings.artStyle.ifBlank { DEFAULT_STYLE }
        val isJimeng = serviceSettings.imageIsExternal()
        val isRealistic = imageStyleIsRealistic(imageSettings.artStyle)

        var generatedCount = 0
        var skippedCount = 0
        var lastError: String? = null
        for ((idx, sc) in scenes.withIndex()) {
            coroutineContext.ensureActive()
            imageProgress++
            val sceneCn = sc.sceneCn.ifBlank { "场景${idx + 1}" }

            if (existingScenes.remove(sceneCn)) {
                skippedCount++
                onImageGenerated(imageProgress, imagesPerChar)
                continue
            }

            // The seed depends on the character id and the scene index, so rerendering the same
            // scene repeats it. For example, a hashCode of -123456 gives 456 * 1000 + 120000 + 1 =
            // 576001 for the first scene.
            val seed = (abs(characterId.hashCode()) % 1000) * 1000 + 120_000 + idx + 1
            val imagePrompt = buildImagePrompt(character, sc, style, isRealistic)
            // Realistic styles add anti-illustration negatives to the quality ones.
            val negatives = if (isRealistic) PHOTO_NEG else QUALITY_NEG
            val genResult = macImageService.generate(
                prompt = imagePrompt,
                settings = serviceSettings,
                negativePrompt = negatives,
                width = imageSettings.effectiveWidth(isJimeng),
                height = imageSettings.effectiveHeight(isJimeng),
                steps = imageSettings.steps,
                cfgScale = imageSettings.cfg,
                seed = seed,
                externalQuality = imageSettings.externalQuality,
                externalBackground = imageSettings.externalBackground,
                externalOutputFormat = imageSettings.externalOutputFormat,
                externalInputFidelity = imageSettings.externalInputFidelity,
                outputDir = fileStorage.getCharacterImagesDir()
            )

            val file = genResult.getOrNull()
            // A failed scene is recorded and skipped; only the last failure message is kept.
            if (file == null) {
                // 记下失败原因，全部场景都未出图时随异常抛出。
                lastError = genResult.exceptionOrNull()?.message ?: "生图服务未返回图片"
                onImageGenerated(imageProgress, imagesPerChar)
                continue
            }
            val image = CharacterImage(
                id = UUID.randomUUID().toString(),
                characterId = characterId,
                bookId = character.bookId,
                period = sc.periodCn,
                scene = sceneCn,
                filePath = file.absolutePath,
                prompt = imagePrompt,
                seed = seed,
                createdAt = System.currentTimeMillis()
            )
            // Each image row is saved as soon as its file exists, so an error later in the loop
            // keeps the earlier images.
            characterImageDao.insertImage(image.toEntity())
            generatedCount++
            onImageGenerated(imageProgress, imagesPerChar)
        }
        // Throws only when no scene produced or skipped an image; partial failures return
        // normally.
        if (generatedCount == 0 && skippedCount == 0) {
            throw IllegalStateException(
                "立绘生成失败：" + (lastError ?: "生图服务未出图，可能本机生图服务忙或模式未就绪，可重试")
            )
        }
    }

    // 「全书分批规划」: 为书中每个角色规划镜头云(复用 planScenes), 并通过 onProgress 报告进度.
    // 结果写入内存镜头缓存 scenePlanCache.
    override suspend fun planBookScenes(
        bookId: String,
        imagesPerChar: Int,
        onProgress: (done: Int, total: Int) -> Unit
    ): Result<Unit> = try {
        // Plans every character of the book in order and stores each padded list in scenePlanCache
        // for generateBookImages. planScenes swallows call and parse failures, so a character
        // whose plan fails gets placeholder scenes instead of failing the whole batch.
        val settings = settingsRepository.getAIServiceSettings().getOrElse {
            throw IllegalStateException("未配置 AI 服务：${it.message}")
        }
        val characters = characterDao.getCharactersByBookOnce(bookId).map { it.toDomain() }
        val total = characters.size
        onProgress(0, total)
        characters.forEachIndexed { i, c ->
            currentCoroutineContext().ensureActive()   // 书取消时立刻停,不继续做无用的 AI 规划
            val scenes = planScenes(c, imagesPerChar, settings, groundedScenesCache[c.id])
                .ifEmpty { fallbackScenes(imagesPerChar) }
                // 这里补齐到 n 张（见 padScenes）。
                .let { padScenes(it, imagesPerChar) }
            scenePlanCache[c.id] = scenes    // 写回该角色镜头云的缓存
            onProgress(i + 1, total)
        }
        Result.success(Unit)
    } catch (e: Throwable) {
        Result.failure(e)
    }

    override suspend fun generateBookImages(
        bookId: String,
        imagesPerChar: Int,
        onProgress: (done: Int, total: Int) -> Unit,
    ): Result<Int> = runCatching {
        // Phase one plans scene text for every character, and phase two renders images. The result
        // is the number of characters whose rendering did not throw, including characters whose
        // scenes were all skipped.
        val aiSettings = settingsRepository.getAIServiceSettings()
            .getOrElse { error("未配置 AI 服务：${it.message}") }
        val imageSettingsRaw = settingsRepository.getImageGenerationSettings().getOrDefault(ImageGenerationSettings())
        // 图像相关参数在使用处统一规整一次，后续方法可直接按"已规整"设置使用。
        val imageSettings = imageSettingsRaw.normalized()
        val characters = characterDao.getCharactersByBookOnce(bookId).map { it.toDomain() }

        // 第一阶段：为每个角色提前规划场景（文本），即使遇到取消也立刻传播。
        val planned: MutableMap<String, List<CharacterScene>> = LinkedHashMap(characters.size)
        characters.forEach { character ->
            coroutineContext.ensureActive()
            // Plans cached by planBookScenes are used as they are. Otherwise planScenes runs with
            // the grounded scenes, and any failure other than cancellation yields an empty list.
            val cached = scenePlanCache[character.id]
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
            // Empty plans become placeholders, and every list is padded or trimmed to
            // imagesPerChar.
            val scenesOrFallback = if (scenes.isNotEmpty()) scenes else fallbackScenes(imagesPerChar)
            planned[character.id] = padScenes(scenesOrFallback, imagesPerChar)
        }

        // 第二阶段：渲染图片。
        var saved = 0
        val total = characters.size
        characters.forEachIndexed { idx, character ->
            coroutineContext.ensureActive()
            // Progress counts characters started, from 0, and reaches total after the loop.
            onProgress(idx, total)
            val scenes = planned[character.id]
                ?: padScenes(fallbackScenes(imagesPerChar), imagesPerChar)
            // 忽略中间进度
            runCatching {
                // Per-scene progress is dropped. A character whose render throws is not counted
                // but does not stop the rest, except for cancellation, which is rethrown.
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
            // The cached plan is dropped after each character, whether rendering succeeded or not,
            // so the next run plans again unless planBookScenes fills the cache first.
            scenePlanCache.remove(character.id)
        }
        onProgress(total, total)
        saved
    }

    /**
     * Ask the AI for [n] cast-portrait scenes for the character. With [grounded] occasions
     * from the full book, the model is asked to keep their period/scene tags and only fill in
     * the English visual fields; without them it picks diverse scenes across the story.
     * Empty list on failure.
     */
    private suspend fun planScenes(
        character: Character,
        n: Int,
        settings: AIServiceSettings,
        grounded: List<CharacterScene>? = null,
    ): List<CharacterScene> {
        val name = character.name
        // charBlock serializes the whole profile, so the model sees every appearance field,
        // including era and age.
        val charBlock = JSONObject().apply {
            put("name", character.name)
            put("role", character.role)
            put("appearance", JSONObject().apply {
                put("face", character.appearance.face)
                put("hair", character.appearance.hair)
                put("body", character.appearance.body)
                put("notable_marks", character.appearance.notableMarks)
                put("era", character.appearance.era)
                put("age", character.appearance.age)
                put("clothing", character.appearance.clothing)
            })
            put("personality", JSONArray(character.personality))
            put("visual_anchor", character.visualAnchor)
        }.toString()

        // Keep only real occasions that carry a period or scene tag, at most [n] of them.
        val realOccasions = grounded
            ?.filter { it.periodCn.isNotBlank() || it.sceneCn.isNotBlank() }
            ?.take(n)
        // With grounded scenes, the prompt pins their tags and asks only for the English fields;
        // otherwise it asks for n distinct scenes across the story. The tags are read from the
        // reply, so grounded labels survive only if the model echoes them.
        val prompt = if (!realOccasions.isNullOrEmpty()) {
            val occArr = JSONArray()
            realOccasions.forEach { occArr.put(JSONObject().apply {
                put("period_cn", it.periodCn)
                put("scene_cn", it.sceneCn)
            }) }
            """
            角色档案：
            $charBlock

            下面是角色「$name」在本书中【真实出现】的场景（来自全书分析）：
            $occArr

            请【严格保留每条的 period_cn 和 scene_cn 原文，不要替换/新增/删减场景】，只为每条补全英文画面字段。要求：
            - 忠于该场景在书中的时代、地点、情境与人物状态。
            - age_en 贴合该 period 角色年龄（档案 age 跨多段时按本场景所处时期取对应年龄）；setting/clothing 符合档案 era 时代背景。
            - 着装得体，避免露骨/裸露/亲密的身体描写（这是人物参考图库）。
            - 英文字段只描写画面，不要出现人名或中文。

            输出 JSON（条数、顺序与上面一致）：
            {"scenes":[{"period_cn":"原样","scene_cn":"原样","age_en":"this person's age in THIS period, e.g. a teenage boy / a young man / a middle-aged man / an old man","setting_en":"location, time of day, season, environment, lighting","action_en":"pose, expression, mood","clothing_en":"period-appropriate outfit in THIS scene"}]}
            """.trimIndent()
        } else {
            """
            角色档案：
            $charBlock

            请为角色「$name」挑选 $n 个**不同时期、不同场景**的画面，要求：
            - 跨越故事的早/中/晚不同阶段。
            - age_en 标出该时期角色年龄（档案 age 跨多段时分别对应少年/中年/暮年等）；setting/clothing 贴合档案 era 时代背景。
            - $n 个场景彼此明显不同：地点、时间、季节、情绪、动作、着装都要有区分。
            - period_cn / scene_cn 用简洁中文短标签（4-12字），须贴合本书的题材/时代/世界观，不要套用与本书无关的通用桥段。
            - 场景以展现角色身份、相貌、所处时代情境为主；着装得体，避免露骨/裸露/亲密的身体描写（这是人物参考图库）。
            - 英文字段只描写画面，不要出现人名或中文。

            输出 JSON：
            {"scenes":[{
              "period_cn":"时期短标签，如 少年·初入江湖 / 中年·权倾一方 / 暮年·归隐山林",
              "scene_cn":"场景短标签，如 雪夜客栈 / 朝堂对峙 / 断桥诀别",
              "age_en":"english: this person's age in THIS period, e.g. a teenage boy / a young man / a middle-aged man / an old man",
              "setting_en":"english: location, time of day, season, environment, lighting",
              "action_en":"english: what this person is doing, pose, expression, mood in this scene",
              "clothing_en":"english: the outfit in THIS scene"
            }]}
            只输出 $n 个场景。
            """.trimIndent()
        }

        val messages = listOf(
            "system" to "你是影视分镜师和编剧。你只输出严格 JSON，不要解释。",
            "user" to prompt
        )
        val reqs = listOf(LlmRequest(messages = messages, maxTokens = 2048, temperature = 0.2))
        // The job id is per character, and a failed call returns an empty list.
        val results = macLLMService.runBatch(reqs, settings, "plan-scenes-${character.id}")
        val text = results[0].getOrNull() ?: return emptyList()
        return try {
            // Parses with a plain JSONObject rather than robustParseObject, so a truncated reply
            // lands in the catch and yields no scenes.
            val obj = JSONObject(macLLMService.extractJson(text))
            val arr = obj.optJSONArray("scenes") ?: return emptyList()
            val repaired = ArrayList<CharacterScene>()
            // At most n scenes are read. Fewer come back when the model returns fewer, and the
            // callers pad the list.
            val limit = kotlin.math.min(arr.length(), n)
            for (i in 0 until limit) {
                val item = arr.optJSONObject(i) ?: continue
                val period = item.optString("period_cn").trim()
                val sceneCn = item.optString("scene_cn").trim()
                repaired += CharacterScene(
                    periodCn = period,
                    sceneCn = sceneCn,
                    settingEn = item.optString("setting_en").trim(),
                    actionEn = item.optString("action_en").trim(),
                    clothingEn = item.optString("clothing_en").trim(),
                    ageEn = item.optString("age_en").trim(),
                )
            }
            repaired
        } catch (_: Exception) { emptyList() }
    }

    // Placeholder scenes numbered 1..n with a neutral standing pose.
    private fun fallbackScenes(n: Int): List<CharacterScene> = (1..n).map { i ->
        CharacterScene(
            periodCn = "", sceneCn = "场景$i",
            actionEn = "standing, neutral expression",
        )
    }

    /**
     * Trims the list to n, or pads it with numbered standing scenes. Numbering continues after the
     * existing scenes, so 2 planned scenes with n = 4 gain 场景3 and 场景4.
     */
    private fun padScenes(scenes: List<CharacterScene>, n: Int): List<CharacterScene> {
        if (scenes.size >= n) return scenes.take(n)
        val padded = scenes.toMutableList()
        var i = scenes.size
        while (padded.size < n) {
            padded += CharacterScene(periodCn = "", sceneCn = "场景${i + 1}",
                actionEn = "standing, neutral expression")
            i++
        }
        return padded
    }

    private fun buildImagePrompt(
        character: Character,
        sc: CharacterScene,
        style: String,
        photoRealistic: Boolean,
    ): String {
        // The profile supplies face, hair, body, marks and era; the scene supplies age, setting
        // and action, and overrides clothing only when it gives one.
        val ap = character.appearance
        // Clothing follows the SCENE first — the character's static clothing only backs it
        // up as a fallback.
        val clothing = sc.clothingEn.trim().ifBlank { ap.clothing.trim() }
        val clothingLine = if (clothing.isNotBlank()) "Wearing $clothing. " else ""
        // Per-scene age (persistent characters age across the story's timeline).
        val ageLine = if (sc.ageEn.trim().isNotBlank()) "Age: ${sc.ageEn.trim()}. " else ""
        // Era background the character belongs to, so clothing/setting follow the period.
        val eraLine = if (ap.era.trim().isNotBlank()) "Era and period setting: ${ap.era.trim()}. " else ""
        // Photo-realistic pins human subjects to real-photo rendering with real-human
        // proportions; otherwise the chosen illustration style.
        val framing = if (photoRealistic) {
            "photo, photorealistic, ultra realistic, raw photo, candid photograph, " +
                "DSLR, 85mm lens, natural light, highly detailed realistic skin texture " +
                "and fabric texture, sharp focus, lifelike, cinematic. " +
                "full body photograph of one single real person. "
        } else {
            "$style. full body illustration of one single person, high quality, highly detailed. "
        }
        // In realistic mode the style text comes near the end with a proportions hint; otherwise
        // it leads the prompt inside framing.
        val styleTag = if (photoRealistic) "$style. true-to-life human proportions, " else ""
        // Full-body framing and consistency anchor first, then age, face, hair and body,
        // then era and scene, then the action, then clothing last.
        return (
            framing +
                character.visualAnchor + ". " +
                ageLine +
                "Face: ${ap.face}. " +
                "Hair: ${ap.hair}. " +
                "Body: ${ap.body}. ${ap.notableMarks}. " +
                eraLine +
                "Scene: ${sc.settingEn}. " +
                "The person is ${sc.actionEn.ifBlank { "standing, neutral expression" }}. " +
                clothingLine +
                styleTag +
                "one person only, no text, no watermark"
            ).trim()
    }

    override suspend fun deleteCharacterImage(imageId: String): Result<Unit> =
        try {
            // Deletes the file first, then the row. An unknown id is treated as success and
            // nothing is removed.
            val entity = characterImageDao.getImage(imageId)
            if (entity != null) {
                fileStorage.deleteCharacterImageFile(entity.filePath)
                characterImageDao.deleteImageById(imageId)
            }
            Result.success(Unit)
        } catch (e: Throwable) {
            Result.failure(e)
        }

    override suspend fun updateCharacter(character: Character): Result<Unit> =
        try {
            // Saves the edited character through insertCharacter, the same call the voice methods
            // use to save changed copies.
            characterDao.insertCharacter(character.toEntity())
            Result.success(Unit)
        } catch (e: Throwable) {
            Result.failure(e)
        }


    /** 为选中角色批量生成 TTS 一行嗓音描述。onlyIds=null 表示全选；
     *  force=true 时覆盖已有的描述。入库后返回 id→描述映射。 */
    override suspend fun generateVoices(
        bookId: String,
        onlyIds: List<String>?,
        force: Boolean
    ): Result<Map<String, String>> = runCatching {
        // Loads the book's characters, picks the targets, asks the model once for every voice line
        // and matches the replies back. It fills gaps with fallbackVoice, then saves each target
        // with its voice and a seed, and returns the id-to-voice map.
        val all = characterDao.getCharactersByBookOnce(bookId).map { it.toDomain() }
        if (all.isEmpty()) return@runCatching emptyMap<String, String>()

        // 目标：给了 onlyIds 就按其过滤；否则 force=true 覆盖全部，不然仅补空
        val targets = when {
            // An explicit id list wins over force, and its targets are regenerated even if they
            // already have a voice. Unknown ids are ignored.
            onlyIds != null -> {
                val idSet = onlyIds.map { it.trim() }.toSet()
                all.filter { it.id in idSet }
            }
            force -> all
            else -> all.filter { it.voice.isBlank() }
        }
        // Settings are read only after the targets are known, so a book with nothing to do returns
        // an empty map even without an AI configuration.
        if (targets.isEmpty()) return@runCatching emptyMap<String, String>()

        val settings = settingsRepository.getAIServiceSettings()
            .getOrElse { throw IllegalStateException("未配置 AI 服务：${it.message}") }

        // Each target is sent with its id, its name (or the id when the name is blank), role,
        // joined appearance and personality, so the reply can be matched back.
        val inputArr = JSONArray()
        targets.forEach { c ->
            val appearance = listOf(
                c.appearance.face, c.appearance.hair,
                c.appearance.body, c.appearance.notableMarks
            ).filter { it.isNotBlank() }.joinToString("；")
            JSONObject().apply {
                put("id", c.id)
                put("name", c.name.ifBlank { c.id })
                put("role", c.role)
                put("appearance", appearance)
                put("personality", c.personality.joinToString("、"))
            }.also { inputArr.put(it) }
        }

        // The system text sets the format rules; the user message carries the targets as a JSON
        // array and the reply shape, with the id copied back.
        val sys = "你是资深配音导演。根据角色设定，为每个角色设计一句中文嗓音描述，用于语音合成（TTS）。" +
            "先依据 role(身份/关系)、personality(性格) 和 appearance(外貌) 推定该角色的性别与年龄段，再让音色与其身份气质一致：" +
            "如冷峻反派→清冷低沉、稚气少女→清亮、沧桑老者→沙哑迟缓、温柔女子→轻柔。" +
            "描述须含：性别、年龄段、音质（低沉/清亮/沙哑/磁性/沧桑/稚嫩等）、语速、气质；控制在 40 字以内，只描述声音本身，不要解释。彼此音色按性别、年龄、性格明显区分。你只输出严格 JSON。"
        val user = "请为下面每个角色各写一句嗓音描述，彼此音色要按性别、年龄、性格明显区分开。\n" +
            "返回 JSON：{\"characters\":[{\"id\":\"原样照抄的id\",\"voice\":\"一句中文嗓音描述\"}]}。\n" +
            "角色列表：\n$inputArr"

        val built = mutableMapOf<String, String>()
        val requests = listOf(LlmRequest(
            messages = listOf("system" to sys, "user" to user),
            maxTokens = 4096, temperature = 0.3
        ))
        // A failed call leaves resp null, and every target then gets fallbackVoice.
        val resp = macLLMService.runBatch(requests, settings)[0].getOrNull()
        if (resp != null) {
            try {
                val obj = robustParseObject(resp) ?: JSONObject()
                val arr = obj.optJSONArray("characters")
                if (arr != null) {
                    // id 缺失/错配时用 name 兜底对号
                    val byId = targets.associateBy { it.id }
                    val byName = targets.filter { it.name.isNotBlank() }.associateBy { it.name }
                    for (i in 0 until arr.length()) {
                        val item = arr.optJSONObject(i) ?: continue
                        val v = item.optString("voice").trim()
                        if (v.isEmpty()) continue
                        // Reply entries are matched by id first, then by exact name. Unmatched
                        // entries and blank voices are dropped, and a later entry for the same
                        // target overwrites an earlier one.
                        val t = byId[item.optString("id").trim()] ?: byName[item.optString("name").trim()]
                        if (t != null) built[t.id] = v
                    }
                }
            } catch (_: Exception) {
                // 解析失败不抛错，交给下面的兜底
            }
        }

        // 兜底：LLM 没给全（漏项/解析失败）→ 用 fallbackVoice 补上，保证目标角色一个不留
        targets.forEach { c ->
            val v = built[c.id]
            // Every target ends up with a non-blank voice, since fallbackVoice returns non-empty
            // text.
            if (v.isNullOrBlank()) built[c.id] = fallbackVoice(c)
        }

        // 入库：每个角色随之拿到一个 voiceSeed —— 已有就沿用，没有才生成一个。
        val byId = targets.associateBy { it.id }
        built.forEach { (cid, v) ->
            val t = byId[cid] ?: return@forEach
            // An existing positive seed is kept; zero or a negative value means none, and a new
            // seed is drawn.
            val seed = if (t.voiceSeed > 0) t.voiceSeed else newVoiceSeed()
            characterDao.insertCharacter(t.copy(voice = v, voiceSeed = seed).toEntity())
        }
        built
    }

    override suspend fun setCharacterVoice(characterId: String, voice: String): Result<Unit> = runCatching {
        // Overwrites the voice text, and draws a seed only when the character has none.
        val entity = characterDao.getCharacter(characterId)?.toDomain() ?: error("角色不存在")
        // 确保有合法 seed
        val seed = if (entity.voiceSeed > 0) entity.voiceSeed else newVoiceSeed()
        characterDao.insertCharacter(entity.copy(voice = voice, voiceSeed = seed).toEntity())
    }

    /**
     * Draws a new seed, replacing any existing one, and returns it.
     */
    override suspend fun rerollVoiceSeed(characterId: String): Result<Int> = runCatching {
        val entity = characterDao.getCharacter(characterId)?.toDomain() ?: error("角色不存在")
        val seed = newVoiceSeed()
        characterDao.insertCharacter(entity.copy(voiceSeed = seed).toEntity())
        seed
    }

    /**
     * The upper bound is exclusive, so seeds fall in 1..Int.MAX_VALUE - 1 and are positive, which
     * the seed > 0 checks rely on.
     */
    private fun newVoiceSeed(): Int = Random.nextInt(1, Int.MAX_VALUE)

    override suspend fun attributeChapter(
        bookId: String,
        chapterIndex: Int,
        chapterText: String,
        onProgress: (String) -> Unit
    ): Result<List<SpeakerSpan>> = runCatching {
        val settings = settingsRepository.getAIServiceSettings().getOrElse {
            error("未配置 AI 服务：${it.message}")
        }
        // Known names are the book's distinct non-blank character names, passed to every chunk
        // prompt.
        val knownNames = characterDao.getCharactersByBookOnce(bookId)
            .map { it.toDomain().name }
            .filter { it.isNotBlank() }
            .distinct()
        val normalized = normalizeText(chapterText)
        // 太短：直接整段当旁白
        if (normalized.length < 20) {
            // A chapter under 20 normalized chars becomes one narration span with no model call.
            // When the normalized text is blank, the span keeps the original chapter text.
            val span = listOf(SpeakerSpan("旁白", normalized.ifBlank { chapterText }))
            cacheSpans(bookId, chapterIndex, span)
            return@runCatching span
        }
        // Splits into chunks of about ATTR_CHUNK_SIZE chars, at most ATTR_MAX_CHUNKS of them, so
        // only the first 16 chunks of a very long chapter get spans.
        val chunks = splitText(
            normalized,
            chunkSize = ATTR_CHUNK_SIZE,
            maxChunks = ATTR_MAX_CHUNKS
        )
        val all = mutableListOf<SpeakerSpan>()
        // Chunks are processed one after another, with one model call for each chunk that contains
        // dialogue.
        chunks.forEachIndexed { index, chunk ->
            currentCoroutineContext().ensureActive()
            onProgress("正在标注第 ${index + 1}/${chunks.size} 段…")
            val spans = attributeChunk(chunk, knownNames, settings)
            all.addAll(spans)
        }
        // When no spans come back, the normalized chapter becomes one narration span, so callers
        // get at least one span.
        if (all.isEmpty()) {
            all.add(SpeakerSpan("旁白", normalized))
        }
        // Results are written to disk on every path and read back later by getChapterAttribution.
        cacheSpans(bookId, chapterIndex, all)
        all
    }

    /**
     * 针对一段小说原文，用 [splitByQuotes] 切片后，对说话人为空的片段逐条判断说话人与性别。
     * 返回切出的全部片段，说话人为空的条目填入判断结果。
     */
    private suspend fun attributeChunk(
        chunk: String, names: List<String>, settings: AIServiceSettings
    ): List<SpeakerSpan> {
        // Spans with a blank speaker from splitByQuotes are the dialogue to judge. If there are
        // none, the chunk needs no model call.
        val spans = splitByQuotes(chunk)
        val dialogueIdx = spans.indices.filter { spans[it].speaker.isBlank() }
        if (dialogueIdx.isEmpty()) return spans
        val nameList = if (names.isEmpty()) "（未提供，自行判断）" else names.joinToString("、")
        // Dialogue is numbered again from 0 in span order; for example, blank spans at positions 1
        // and 3 are sent as [0] and [1].
        val dialogueListStr = dialogueIdx.mapIndexed { i, idx -> "[$i] ${spans[idx].text}" }
            .joinToString("\n")
        val userPrompt = """
下面是从一段小说原文里【已切好】的若干句对白（每条带编号）。请逐条判断【是谁说的】和【说话人性别】，输出 JSON：
{"dialogues":[{"i":0,"speaker":"角色名或留空","gender":"男或女"}]}

已知角色名（只在能【明确】对上时才填，对不上把 speaker 留空字符串）：$nameList

规则：
1. speaker：能明确对应上面已知角色名才填该名；【对不上就留空】，不要硬套、不要瞎编名字。
2. gender：每条都尽量判出说话人男/女（用于对不上角色库时按性别配音）。
3. 若某编号其实不是有人在说话（书名/术语/强调/拟声词），speaker 填"旁白"。
4. 只输出这些编号的判断，i 用原编号，条数一致。

上下文原文：
$chunk

待判断的对白：
$dialogueListStr
""".trim()
        val results = macLLMService.runBatch(
            listOf(LlmRequest(
                listOf("system" to "你是中文小说朗读的角色标注员。你只输出严格 JSON，不要解释。",
                    "user" to userPrompt),
                maxTokens = 2048, temperature = 0.2
            )), settings
        )
        val raw = results[0].getOrNull()
        val map = mutableMapOf<Int, Pair<String, String?>>()
        // Salvage looks under dialogues, so a reply that was cut off still yields its complete
        // entries.
        val obj = raw?.let { robustParseObject(it, "dialogues") }
        val arr = obj?.optJSONArray("dialogues")
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // Entries without a usable i are ignored, and gender is reduced to 男, 女 or null.
                val n = o.optInt("i", -1)
                if (n < 0) continue
                val sp = o.optString("speaker").trim()
                val g = o.optString("gender")
                val gender = when {
                    g.contains("男") -> "男"
                    g.contains("女") -> "女"
                    else -> null
                }
                map[n] = sp to gender
            }
        }
        // 按顺序把编号对应的 speaker/gender 写回说话人为空的片段
        var k = 0
        // k walks the blank spans in the same order they were numbered, so entry i lands on the
        // i-th dialogue span. A missing number leaves the speaker blank and gender null.
        val merged = spans.map { span ->
            if (span.speaker.isNotBlank()) return@map span
            val (name, gender) = map[k++] ?: ("" to null)
            val resolved = if (name == "旁白") "旁白" else name
            span.copy(speaker = resolved, gender = gender)
        }
        return coerceNarration(merged)
    }

    /** 把逐段标好的 SpeakerSpan[] 缓存到磁盘，失败时忽略。 */
    private suspend fun cacheSpans(bookId: String, chapterIndex: Int, spans: List<SpeakerSpan>) {
        // Serializes with Gson and writes through fileStorage. Any failure is swallowed, so
        // attribution still returns its spans.
        runCatching {
            val json = com.google.gson.Gson().toJson(spans)
            fileStorage.saveChapterAttribution(bookId, chapterIndex, json)
        }
    }

    /** 读某章的说话人归属（无则 null）。 */
    override suspend fun getChapterAttribution(bookId: String, chapterIndex: Int): List<SpeakerSpan>? {
        // A missing file, unreadable JSON or an empty list all give null, so callers treat them
        // alike as not attributed.
        val json = fileStorage.loadChapterAttribution(bookId, chapterIndex) ?: return null
        return try {
            val type = SpeakerSpanListType().type
            com.google.gson.Gson().fromJson<List<SpeakerSpan>>(json, type)
                ?.takeIf { it.isNotEmpty() }
        } catch (e: Exception) { null }
    }

    /** 取角色名→音色 ID（只含名字与音色都非空的角色，均去首尾空白）。 */
    override suspend fun getCharacterVoiceMap(bookId: String): Map<String, String> {
        // Names and voices are trimmed. If two characters share a name, associate keeps the later
        // row's voice.
        return characterDao.getCharactersByBookOnce(bookId)
            .map { it.toDomain() }
            .filter { it.name.isNotBlank() && it.voice.isNotBlank() }
            .associate { it.name.trim() to it.voice.trim() }
    }

    /**
     * 取角色名→voiceSeed（抽卡种子）。
     * 只返回已抽卡（seed>0）的角色。
     */
    override suspend fun getCharacterSeedMap(bookId: String): Map<String, Int> {
        // Same name handling as the voice map, limited to characters with a positive seed.
        return characterDao.getCharactersByBookOnce(bookId)
            .map { it.toDomain() }
            .filter { it.name.isNotBlank() && it.voiceSeed > 0 }
            .associate { it.name.trim() to it.voiceSeed }
    }

    override suspend fun getCharactersForBook(bookId: String): List<Character> {
        return characterDao.getCharactersByBookOnce(bookId).map { it.toDomain() }
    }

    override suspend fun getReferenceImageForName(
        bookId: String,
        name: String
    ): File? {
        val trimmed = name.trim()
        if (trimmed.isBlank()) return null

        val characters = characterDao.getCharactersByBookOnce(bookId).map { it.toDomain() }
        // Tries an exact trimmed match first, then the first character whose name contains the
        // query or is contained in it; for example, "小明" matches "王小明".
        val matched = characters.firstOrNull { it.name.trim() == trimmed }
            ?: characters.firstOrNull { c ->
                c.name.trim().isNotBlank() &&
                    (c.name.trim().contains(trimmed) || trimmed.contains(c.name.trim()))
            }
            ?: return null

        // Uses the first image the DAO returns for that character. Returns null when there is
        // none, or when the file is missing or empty.
        val referenceImage = characterImageDao.getImagesByCharacterOnce(matched.id).firstOrNull()
            ?: return null

        val file = File(referenceImage.filePath)
        return file.takeIf { it.exists() && it.length() > 0 }
    }

    /**
     * Builds a voice description from keyword hits in the character's role,
     * personality and appearance.
     */
    private fun fallbackVoice(c: Character): String {
        // Concatenates role, personality and appearance into one string for keyword checks. The
        // result has the form age band + gender + vibe.
        val basis = buildString {
            append(c.role)
            append(c.personality.joinToString("、"))
            append(c.appearance.face)
            append(c.appearance.hair)
            append(c.appearance.body)
            append(c.appearance.notableMarks)
        }
        val femaleHit = listOf("女", "母", "婶", "姐", "妹", "妻", "娘", "妇", "姑", "奶奶")
            .any { basis.contains(it) }
        val maleHit = listOf("男", "父", "叔", "哥", "弟", "丈夫", "爷", "伯", "公子")
            .any { basis.contains(it) }
        // Gender is set only when exactly one side has hits; both or neither give neutral. "奶奶"
        // counts both as female and as old.
        val gender = when {
            femaleHit && !maleHit -> "女性"
            maleHit && !femaleHit -> "男性"
            else -> "中性"
        }
        // Old keywords are checked before young ones, so a description with both is 年长. For
        // example, role "老妇人" with personality ["温柔"] gives "年长女性嗓音，温柔轻柔，语速适中".
        val ageBand = when {
            listOf("老", "年迈", "苍老", "暮年", "爷爷", "奶奶", "花甲")
                .any { basis.contains(it) } -> "年长"
            listOf("学生", "少年", "少女", "年轻", "青年", "孩", "高中", "大学")
                .any { basis.contains(it) } -> "年轻"
            else -> "中年"
        }
        // Vibe looks only at the personality entries, in the order gentle, lively, cold.
        val vibe = when {
            c.personality.any { it.contains("温柔") || it.contains("轻声") || it.contains("文静") } -> "温柔轻柔"
            c.personality.any { it.contains("活泼") || it.contains("开朗") || it.contains("爽朗") } -> "明亮活泼"
            c.personality.any { it.contains("冷") || it.contains("严") } -> "清冷沉稳"
            else -> "自然平稳"
        }
        return "$ageBand${gender}嗓音，$vibe，语速适中"
    }

    /**
     * Converts CR and CRLF to LF, squeezes runs of spaces and tabs to one space, limits blank runs
     * to three newlines and trims. For example, "a\r\n\r\n\r\n\r\nb" becomes "a", three newlines,
     * then "b".
     */
    private fun normalizeText(text: String): String {
        return text
            .replace("\r\n", "\n")
            .replace("\r", "\n")
            .replace(Regex("[ \\t]+"), " ")
            .replace(Regex("\\n{4,}"), "\n\n\n")
            .trim()
    }

    /**
     * Removes script and style blocks, replaces the remaining tags with spaces, and decodes only
     * &nbsp;.
     */
    private fun stripHtml(html: String): String {
        return html.replace(Regex("(?is)<script.*?</script>|<style.*?</style>"), " ")
            .replace(Regex("(?s)<[^>]+>"), " ")
            .replace("&nbsp;", " ")
    }

    /**
     * Cuts the text into chunks of at most chunkSize, preferring to end just after the last
     * paragraph or sentence break when it lies beyond 65% of the chunk. Stops after maxChunks
     * chunks even if text remains.
     */
    private fun splitText(text: String, chunkSize: Int, maxChunks: Int): List<String> {
        val parts = mutableListOf<String>()
        var start = 0
        while (start < text.length && parts.size < maxChunks) {
            var end = minOf(text.length, start + chunkSize)
            if (end < text.length) {
                // Prefer ending at a paragraph or sentence break past 65% of the chunk
                val paragraphBreak = text.lastIndexOf("\n\n", end).coerceAtMost(end)
                val sentenceBreak = maxOf(
                    text.lastIndexOf("。", end).coerceAtMost(end),
                    text.lastIndexOf(".", end).coerceAtMost(end)
                )
                val bestBreak = maxOf(paragraphBreak, sentenceBreak)
                // With chunkSize 6000 starting at 0, a last break at index 5000 ends the chunk at
                // 5001. A last break at 3000 is below the 3900 threshold, so the cut stays at
                // 6000.
                if (bestBreak > start + chunkSize * 0.65) {
                    end = bestBreak + 1
                }
            }
            parts += text.substring(start, end)
            start = end
        }
        return parts
    }

    companion object {
        /** 每个分片最多提取的角色数。 */
        const val CHUNK_CHARACTER_CAP = 12

        /** 角色数上限。 */
        const val MERGE_CHARACTER_CAP = 12

        /** 按角色数（限定在 1..12）估算单次角色分析的输出 token 上限，结果限定在 6000..16000。 */
        private fun characterAnalysisMaxTokens(maxCharacters: Int): Int {
            // n = 5 gives 3200 + 4500 = 7700; n = 1 gives 4100, raised to 6000; n = 12 gives
            // 14000.
            val n = maxCharacters.coerceIn(1, MERGE_CHARACTER_CAP)
            return (3200 + n * 900).coerceIn(6000, 16000)
        }

        private fun bookInitMaxTokens(maxCharacters: Int): Int {
            val n = maxCharacters.coerceIn(1, MERGE_CHARACTER_CAP)
            // Same shape with larger constants: n = 5 gives 11000, n = 1 gives 6200 raised to
            // 8000, and n = 12 gives 19400.
            return (5000 + n * 1200).coerceIn(8000, 24000)
        }

        private const val CHUNK_SIZE = 6000
        private const val MAX_CHUNKS = 80
        /**
         * Chapter attribution splits into chunks of this size, at most ATTR_MAX_CHUNKS of them.
         */
        private const val ATTR_CHUNK_SIZE = 6000
        private const val ATTR_MAX_CHUNKS = 16
        /**
         * Upper bound on extra LLM rounds in backfillCharacterJsons.
         */
        private const val CHARACTER_BACKFILL_ATTEMPTS = 3
        private const val IMG_W = 512
        private const val IMG_H = 768
        private const val STEPS = 8
        private const val CFG = 1.0
        private const val REALISM_NEG = "illustration, drawing, painting, sketch, anime, cartoon, comic, manga, 3d render, cgi, render, octane, unreal, videogame, doll, figurine, plastic skin, cel shading, stylized, flat color, watercolor, oil painting"
        private const val QUALITY_NEG = "low quality, deformed, bad anatomy, extra limbs, text, watermark, logo, signature"
        /**
         * Realistic prompts send the quality negatives followed by the anti-illustration list.
         */
        private const val PHOTO_NEG = "$QUALITY_NEG, $REALISM_NEG"
        /**
         * Used as prompt text when the art style setting is blank.
         */
        private const val DEFAULT_STYLE = "写实摄影风格：照片级真实、真人皮肤与布料质感、自然光、电影感（必须写实摄影，绝不插画/动漫/3D渲染）"
        /**
         * Head and middle shares of the sample budget; the tail gets the remaining 20%.
         */
        private const val SINGLE_PASS_HEAD_RATIO = 0.5
        private const val SINGLE_PASS_MIDDLE_RATIO = 0.3
    }
}
