package com.solvolix.app.data.repository

import com.solvolix.app.data.ai.LlmRequest
import com.solvolix.app.data.ai.MacLLMService
import com.solvolix.app.data.local.dao.CharacterDao
import com.solvolix.app.data.local.dao.CharacterImageDao
import com.solvolix.app.data.mapper.toEntity
import com.solvolix.app.data.storage.FileStorage
import com.solvolix.app.domain.model.AIServiceSettings
import com.solvolix.app.domain.model.Character
import com.solvolix.app.domain.model.CharacterScene
import com.solvolix.app.domain.repository.BookAnalysis
import com.solvolix.app.domain.repository.CharacterRepository
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Singleton
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

@Singleton
class CharacterRepositoryImpl(
    private val characterDao: CharacterDao,
    private val characterImageDao: CharacterImageDao,
    private val macLLMService: MacLLMService,
    private val fileStorage: FileStorage
) : CharacterRepository {
    private val groundedScenesCache = ConcurrentHashMap<String, List<CharacterScene>>()

    private suspend fun analyzeBookSinglePassFull(
        bookId: String,
        text: String,
        sourceLength: Int,
        maxCharacters: Int,
        settings: AIServiceSettings,
        onProgress: (String) -> Unit
    ): BookAnalysis {
        // Cancellation is checked before the long LLM call starts.
        coroutineContext.ensureActive()
        onProgress("正在调用 LLM 一次构建书籍初始化（概要/封面/角色/音色），输入 ${text.length}/$sourceLength 字（上限 ${settings.normalizedAnalysisMaxChars()} 字）…")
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
            promptMessages = listOf(
                "system" to "你是资深图书责编 + 影视美术设定师 + 配音导演。你只输出严格 JSON，不要解释。",
                "user" to prompt
            ),
            maxTokens = bookInitMaxTokens(maxCharacters),
            temperature = 0.2
        )
        var callCount = 0
        // The job id depends only on the book, for example book "42" gives "bookinit-42".
        val jobId = "bookinit-$bookId"
        val batch = macLLMService.runBatch(listOf(request), settings, jobId) { done, total ->
            callCount += 1
            onProgress(
                if (done >= total) "LLM 后台任务完成，正在取回书籍初始化结果…"
                else "LLM 后台任务运行中 $done/$total（第 $callCount 次轮询，可锁屏/切后台等待）…"
            )
        }
        // runBatch got a single request, so index 0 holds its only result. A failure is rethrown
        // with the cause's message in front.
        val first = batch[0]
        first.exceptionOrNull()?.let {
            throw IllegalStateException("LLM 书籍初始化失败：${it.message}")
        }
        // The failure case was already thrown above, so this only unwraps the value.
        val output = first.getOrThrow()
        onProgress("正在解析 LLM 返回…")
        val root = robustParseObject(output)
            ?: throw IllegalStateException("LLM 返回内容无法解析为 JSON：${output.replace("\n", " ").take(120)}")
        val arr = root.optJSONArray("characters")
            ?: throw IllegalStateException("返回 JSON 缺少 characters 字段")
        // An empty array fails here, before any backfill is tried.
        if (arr.length() == 0) throw IllegalStateException("LLM 未返回任何角色")
        // 筛出可用的角色条目，再交给 backfillCharacterJsons 补齐。
        val filteredArr = usableCharacterJsons(arr, maxCharacters)
        val finalArr = backfillCharacterJsons(
            bookId = bookId,
            text = text,
            candidates = filteredArr,
            maxCharacters = maxCharacters,
            settings = settings,
            fresh = true,
            onProgress = onProgress
        )

        // ——概要 + 角色——
        onProgress("正在保存角色库与简介…")
        // Old images and characters of this book are deleted before the empty-result check below.
        // If that check throws, the book is left with no characters.
        characterImageDao.deleteByBook(bookId)
        characterDao.deleteByBook(bookId)
        // This empties the scene cache for every book, not only this one. Entries for the new
        // characters are refilled by the loop below.
        groundedScenesCache.clear()
        // One timestamp is shared by every character saved in this run.
        val now = System.currentTimeMillis()
        val characters = ArrayList<Character>()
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
            // A character whose scenes don't parse gets no cache entry.
            if (groundedScenes != null) {
                groundedScenesCache[finalCharacter.id] = groundedScenes
            }
        }
        if (characters.isEmpty()) {
            throw IllegalStateException("LLM 返回了 JSON，但没有可保存的有效角色。请重试或换更稳定的模型。")
        }
        // 兜底：没有主角时把第一个角色设为主角（LLM 已按重要度排序）。
        if (characters.none { it.importance == 0 }) {
            // The prompt asks for characters sorted by importance, so index 0 becomes the lead
            // when none is marked 0. The loop guarantees characters is non-empty here.
            characters[0] = characters[0].copy(importance = 0)
        }
        // 分析结果写入数据库。
        characterDao.insertCharacters(characters.map { it.toEntity() })
        // 清理分析中间文件。
        fileStorage.clearAnalysisChunks(bookId)

        // A missing summary or highlights becomes an empty string rather than failing.
        val summary = root.optString("summary").trim()
        val highlights = root.optString("highlights").trim()
        // Four covers are requested, but blank or missing prompt_en entries are skipped, so there
        // may be fewer.
        val prompts = ArrayList<String>(4)
        val covers = root.optJSONArray("covers")
        if (covers != null) {
            for (i in 0 until covers.length()) {
                val p = covers.optJSONObject(i)?.optString("prompt_en")?.trim().orEmpty()
                if (p.isNotBlank()) prompts.add(p)
            }
        }

        // Shows how many were saved against the requested maximum, for example "5/8".
        onProgress("书籍初始化文字部分完成，共 ${characters.size}/$maxCharacters 个角色。")
        return BookAnalysis(
            characters = characters,
            summary = summary,
            highlights = highlights,
            coverPrompts = prompts
        )
    }

}
