package com.solvolix.app.data.repository

import com.solvolix.app.data.ai.MacLLMService
import com.solvolix.app.domain.repository.CharacterRepository
import javax.inject.Singleton
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class CharacterRepositoryImpl(
    private val macLLMService: MacLLMService
) : CharacterRepository {

    companion object {
        /** 每个分片最多提取的角色数。 */
        const val CHUNK_CHARACTER_CAP = 12

        /** 角色数上限。 */
        const val MERGE_CHARACTER_CAP = 12

        /** 分片提取阶段最大输出 token:每角色约 900 token。 */
        private fun characterAnalysisMaxTokens(maxCharacters: Int): Int =
            (maxCharacters.coerceIn(1, MERGE_CHARACTER_CAP) * 900 + 3_200)
                .coerceIn(6_000, 16_000)

        /**
         * With 12 characters this is 12*1200+5000=19400 tokens. With 1 it is 6200, raised to the
         * 8000 floor. The analysis budget works the same way: 12 gives 14000 and 1 gives 4100,
         * raised to 6000.
         */
        private fun bookInitMaxTokens(maxCharacters: Int): Int =
            (maxCharacters.coerceIn(1, MERGE_CHARACTER_CAP) * 1_200 + 5_000)
                .coerceIn(8_000, 24_000)
    }

    // ---------------------------------------------------------------- analyze

    private fun buildAnalyzeMessages(chunk: String, index: Int, total: Int): List<Pair<String, String>> {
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
        // Each runCatching that succeeds returns from the whole function, and a parse failure
        // falls through to the next strategy. A blank extraction gives null.
        val text = macLLMService.extractJson(raw)
        if (text.isBlank()) return null
        // 1) 严格
        runCatching { return JSONObject(text) }
        // 顶层就是数组：包进 {key: [...]}。
        runCatching { return JSONObject().put(salvageKey, org.json.JSONArray(text)) }
        // 2) 修复后严格
        val repaired = repairJson(text)
        runCatching { return JSONObject(repaired) }
        // 修复后再试一次数组形态
        runCatching {
            if (repaired.isNotBlank()) return JSONObject().put(salvageKey, org.json.JSONArray(repaired))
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
                    // Any closer pops the latest expected one without checking its type. A closer
                    // arriving with an empty stack is still copied through.
                    if (stack.isNotEmpty()) stack.removeLast()
                    sb.append(ch)
                }
                else -> sb.append(ch)
            }
        }
        // The open string is closed before commas are stripped and brackets appended, so those
        // steps act outside the string.
        if (inString) sb.append('"')
        s = sb.toString()
        // 去尾随逗号 [1,2,] / {a:1,}
        s = s.trimEnd()
        s = s.replace(Regex(",\\s*$"), "")
        s = s.replace(Regex(",\\s*([}\\]])"), "$1")
        // 按栈逆序补齐未闭合的 ] / }
        while (stack.isNotEmpty()) {
            // Each closer is appended only after trailing whitespace and a comma are stripped, so
            // {"a":[1,2, becomes {"a":[1,2]}.
            s = s.trimEnd().replace(Regex(",\\s*$"), "") + stack.removeLast()
        }
        return s
    }

    /**
     * 逐个抢救 "key":[ ... ] 数组里已完整闭合的 {...} 对象。
     * 正确处理字符串内的引号/括号与转义,只收完整对象。
     */
    private fun salvageObjectsUnderKey(text: String, key: String): org.json.JSONArray {
        val out = org.json.JSONArray()
        val keyIdx = text.indexOf("\"$key\"")
        // If the key is absent, the scan starts at the first '[' anywhere in the text.
        val arrStart = text.indexOf('[', if (keyIdx >= 0) keyIdx else 0)
        if (arrStart < 0) return out

        var i = arrStart + 1
        val n = text.length
        while (i < n) {
            // 跳到下一个对象开头 {
            while (i < n && text[i] != '{') {
                // A ']' found before the next '{' ends the array, so later objects are never
                // reached.
                if (text[i] == ']') return out // 数组自然结束
                i++
            }
            if (i >= n) break
            // 扫描到该对象匹配的 }(字符串感知)
            var depth = 0
            var inStr = false
            var esc = false
            var end = -1
            // Only braces count toward depth. Braces inside strings are ignored through the
            // in-string and escape tracking.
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
            // An object with no matching brace is treated as the truncation point and ends
            // salvage.
            if (end < 0) break // 该对象也残缺,结束
            val objText = text.substring(i, end + 1)
            // An object that closes but does not parse is skipped, and scanning resumes after it.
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
        val order = LinkedHashMap<String, JSONObject>()
        // 每个角色在多少个分片里出现——用于合并后按"戏份"重要性排序
        val appearances = HashMap<String, Int>()
        var era: JSONObject? = null
        for (p in partials) {
            if (era == null) {
                val e = p.optJSONObject("era_background")
                // Only the first non-empty era_background is kept.
                if (e != null && e.length() > 0) era = e
            }
            val chars = p.optJSONArray("characters") ?: continue
            for (i in 0 until chars.length()) {
                val c = chars.optJSONObject(i) ?: continue
                // A blank name falls back to id, and the key is trimmed. Entries with no usable
                // key are dropped.
                val name = c.optString("name").ifBlank { c.optString("id") }.trim()
                if (name.isEmpty()) continue
                val existing = order[name]
                if (existing == null) {
                    // The first-seen object itself is stored and later filled in place, so the
                    // input partials are mutated.
                    order[name] = c
                    appearances[name] = 1
                } else {
                    appearances[name] = (appearances[name] ?: 1) + 1
                    // 把缺失的字段从后出现的分片补全
                    for (k in c.keys()) {
                        val v = c.opt(k) ?: continue
                        // Keys already present win even when their value is empty. Only keys
                        // missing from the first occurrence are filled in.
                        if (!existing.has(k)) existing.put(k, v)
                    }
                }
            }
        }
        // 按出现频次（戏份）降序排列，把主角排到前面。
        val orderedNames = order.keys.sortedByDescending { appearances[it] ?: 1 }
        // The descending sort is stable, so names with equal counts keep their first-seen order.
        return era to orderedNames.map { order[it]!! }
    }

}
