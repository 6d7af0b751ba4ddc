package com.solvolix.app.data.repository

import com.solvolix.app.data.ai.LlmRequest
import com.solvolix.app.data.ai.MacLLMService
import com.solvolix.app.domain.model.AIServiceSettings
import com.solvolix.app.domain.repository.CharacterRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class CharacterRepositoryImpl @Inject constructor(
    private val macLLMService: MacLLMService
) : CharacterRepository {

    private fun isUsableCharacterJson(c: JSONObject): Boolean {
        val name = c.optString("name").trim()
        if (name.isBlank()) return false

        val placeholders = listOf("角色一", "角色二", "角色三", "角色四", "待补充", "未知", "unknown")
        if (placeholders.any { name.contains(it, ignoreCase = true) }) return false

        val serialized = c.toString()
        val placeholderSignals = listOf("待补充", "原始描述无法识别", "unknown")
        val placeholderFieldCount = placeholderSignals.count { serialized.contains(it, ignoreCase = true) }
        // Counts how many of the three signals appear anywhere in the serialized object, not how
        // often. One signal is tolerated, and two or more reject the entry.
        return placeholderFieldCount < 2
    }

    private fun usableCharacterJsons(arr: JSONArray, maxCharacters: Int): List<JSONObject> {
        val seen = hashSetOf<String>()
        return buildList {
            for (i in 0 until arr.length()) {
                val c = arr.optJSONObject(i) ?: continue
                if (!isUsableCharacterJson(c)) continue
                val key = normalizedCharacterName(c.optString("name"))
                // Dedupes by normalized name. A name that normalizes to blank, such as one made
                // only of spaces and dots, is dropped.
                if (key.isBlank() || !seen.add(key)) continue
                add(c)
                if (size >= maxCharacters) break
            }
        }
    }

    private suspend fun backfillCharacterJsons(
        bookId: String,
        text: String,
        initial: List<JSONObject>,
        maxCharacters: Int,
        settings: AIServiceSettings,
        includeInitializationFields: Boolean,
        onProgress: (String) -> Unit
    ): List<JSONObject> {
        val accepted = initial.take(maxCharacters).toMutableList()
        val seen = accepted.mapTo(linkedSetOf()) { normalizedCharacterName(it.optString("name")) }
        var round = 0
        while (accepted.size < maxCharacters && round < 3) {
            // Cancellation is checked before each paid model call.
            coroutineContext.ensureActive()
            round++
            val missing = maxCharacters - accepted.size
            val existing = accepted.joinToString("、") { it.optString("name").trim() }
            onProgress("角色数量不足（${accepted.size}/$maxCharacters），正在补充其余 $missing 个，第 $round/3 轮…")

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
            // A failed call or output with no parsable "characters" array still uses up one of the
            // three rounds. It also skips the no-progress check below, so the loop continues.
            val raw = batch[0].getOrNull() ?: continue
            val arr = robustParseObject(raw)
                ?.optJSONArray("characters")
                ?: continue
            val beforeSize = accepted.size
            // The batch is capped at missing after in-batch dedupe. Entries that repeat an
            // accepted name are then dropped, so a round can add fewer than missing.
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

    private fun normalizedCharacterName(name: String): String =
        name.trim().lowercase().replace(Regex("[\\s·•]+"), "")

    // Samples the head, middle and tail of the book so the excerpt fits within the limit.
    private fun buildSinglePassBookInput(text: String, limit: Int): String {
        val cap = limit.coerceAtLeast(2000)
        if (text.length <= cap) return text
        val headLen = (cap * 0.5).toInt().coerceIn(1, cap - 1)
        val middleLen = (cap * 0.3).toInt().coerceAtLeast(1)
        val tailLen = (cap - headLen - middleLen).coerceAtLeast(1)
        val head = text.take(headLen)
        // Each start is clamped so the head, middle and tail never overlap. For cap 10000 and
        // length 12000, head covers 0..5000, middle covers 5000..8000 and tail covers
        // 10000..12000.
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

    private fun extractNamesFromPartial(partial: JSONObject): List<String> {
        val arr = partial.optJSONArray("characters") ?: return emptyList()
        return (0 until arr.length()).mapNotNull {
            // Dedupes trimmed names exactly, without the normalization used above.
            arr.optJSONObject(it)?.optString("name")?.trim()
        }.filter { it.isNotBlank() }.distinct()
    }
}
