package com.solvolix.app.data.repository

import com.solvolix.app.data.ai.LlmRequest
import com.solvolix.app.data.ai.MacLLMService
import com.solvolix.app.data.local.dao.CharacterDao
import com.solvolix.app.data.local.dao.CharacterImageDao
import com.solvolix.app.data.mapper.toEntity
import com.solvolix.app.data.storage.FileStorage
import com.solvolix.app.domain.model.AIServiceSettings
import com.solvolix.app.domain.model.Character
import com.solvolix.app.domain.repository.CharacterRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

@Singleton
class CharacterRepositoryImpl @Inject constructor(
    private val characterDao: CharacterDao,
    private val characterImageDao: CharacterImageDao,
    private val macLLMService: MacLLMService,
    private val fileStorage: FileStorage
) : CharacterRepository {

    private suspend fun analyzeBookSinglePass(
        bookId: String,
        text: String,
        sourceLength: Int,
        maxCharacters: Int,
        settings: AIServiceSettings,
        onProgress: (String) -> Unit
    ): List<Character> {
        // Throws if the job was cancelled, before the long LLM call starts.
        coroutineContext.ensureActive()
        // Shows the length of the text actually sent against the full source length, e.g.
        // 80000/350000 when only a sample is sent.
        onProgress("正在调用 LLM 单次构建角色库：${settings.llmModel.ifBlank { "未填写模型" }}，输入 ${text.length}/$sourceLength 字（上限 ${settings.normalizedAnalysisMaxChars()} 字，全书抽样）...")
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
        // One request goes into the batch, so index 0 is its result. A failure is rethrown as
        // IllegalStateException that keeps only the cause's message.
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
            batchId = "analyze-book-$bookId",
            onPoll = { done, total ->
                pollCount++
                onProgress(if (done >= total) "LLM 后台任务完成，正在取回角色库结果…"
                else "LLM 后台任务运行中 $done/$total（第 $pollCount 次轮询，可锁屏/切后台等待）…")
            }
        )[0].getOrElse { e -> throw IllegalStateException("LLM 角色库构建失败：${e.message}") }
        onProgress("正在解析 LLM 返回的角色 JSON...")
        // The error quotes at most 120 characters of the reply, with newlines flattened so it fits
        // on one progress line.
        val jsonObject = robustParseObject(responseText)
            ?: throw IllegalStateException(
                "LLM 返回内容无法解析为角色 JSON：${
                    responseText.replace("\n", " ").take(120)
                }"
            )

        val charactersArray = jsonObject.optJSONArray("characters")
            ?: throw IllegalStateException("角色 JSON 缺少 characters 字段")
        // An empty array fails here, before filtering or backfill can pad it.
        if (charactersArray.length() == 0) throw IllegalStateException("LLM 未返回任何角色")

        // 先剔除不可用项，再回填角色（不调用 LLM 修复）
        val rawUsable = usableCharacterJsons(charactersArray, maxCharacters)
        val characterJsons = backfillCharacterJsons(
            bookId = bookId,
            text = text,
            characters = rawUsable,
            targetCount = maxCharacters,
            settings = settings,
            allowLlmRepair = false,
            onProgress = onProgress
        )

        onProgress("正在保存角色库...")
        // Existing image and character rows for the book are deleted before the new list is built
        // and checked.
        characterImageDao.deleteByBook(bookId)
        characterDao.deleteByBook(bookId)

        // Every character saved in this run gets the same timestamp.
        val now = System.currentTimeMillis()
        // jsonIdx follows the order after backfill, not the order in the LLM reply.
        val characters = characterJsons.mapIndexed { jsonIdx, json ->
            jsonToCharacter(json, bookId, jsonIdx, now)
        }
        if (characters.isEmpty()) {
            throw IllegalStateException("LLM 返回了 JSON，但没有可保存的有效角色。请重试，或在设置里换一个更稳定的 LLM 模型。")
        }
        characterDao.insertCharacters(characters.map { it.toEntity() })
        // 角色库已保存，清理分析分块缓存
        fileStorage.clearAnalysisChunks(bookId)
        onProgress("角色库构建完成，共 ${characters.size}/$maxCharacters 个角色。")
        return characters
    }
}
