package com.solvolix.app.data.repository

import com.solvolix.app.data.ai.LlmRequest
import com.solvolix.app.data.ai.MacLLMService
import com.solvolix.app.data.local.dao.CharacterDao
import com.solvolix.app.data.mapper.toDomain
import com.solvolix.app.data.storage.FileStorage
import com.solvolix.app.domain.model.AIServiceSettings
import com.solvolix.app.domain.model.SpeakerSpan
import com.solvolix.app.domain.model.coerceNarration
import com.solvolix.app.domain.model.splitByQuotes
import com.solvolix.app.domain.repository.CharacterRepository
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class CharacterRepositoryImpl @Inject constructor(
    private val characterDao: CharacterDao,
    private val macLLMService: MacLLMService,
    private val fileStorage: FileStorage
) : CharacterRepository {

    /**
     * 针对一段小说原文，用 [splitByQuotes] 切片后，对说话人为空的片段逐条判断说话人与性别。
     * 返回切出的全部片段，说话人为空的条目填入判断结果。
     */
    private suspend fun attributeChunk(
        chunk: String, names: List<String>, settings: AIServiceSettings
    ): List<SpeakerSpan> {
        val spans = splitByQuotes(chunk)
        val dialogueIdx = spans.indices.filter { spans[it].speaker.isBlank() }
        // When no span has a blank speaker, the model is never called.
        if (dialogueIdx.isEmpty()) return spans
        val nameList = if (names.isEmpty()) "（未提供，自行判断）" else names.joinToString("、")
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
        // A failed request or output that cannot be parsed leaves the map empty, so every blank
        // span keeps an empty speaker and null gender.
        val raw = results[0].getOrNull()
        val map = mutableMapOf<Int, Pair<String, String?>>()
        val obj = raw?.let { robustParseObject(it, "dialogues") }
        val arr = obj?.optJSONArray("dialogues")
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val n = o.optInt("i", -1)
                if (n < 0) continue
                val sp = o.optString("speaker").trim()
                val g = o.optString("gender")
                // "男" is checked first, so a value containing both characters maps to "男".
                val gender = when {
                    g.contains("男") -> "男"
                    g.contains("女") -> "女"
                    else -> null
                }
                // If the model repeats an index, the later entry wins.
                map[n] = sp to gender
            }
        }
        // 按顺序把编号对应的 speaker/gender 写回说话人为空的片段
        var k = 0
        val merged = spans.map { span ->
            if (span.speaker.isNotBlank()) return@map span
            // k advances only on blank-speaker spans, so it follows the same order as the [i]
            // numbers given to the model. An index the model left out becomes an empty speaker
            // with null gender.
            val (name, gender) = map[k++] ?: ("" to null)
            val resolved = if (name == "旁白") "旁白" else name
            span.copy(speaker = resolved, gender = gender)
        }
        return coerceNarration(merged)
    }

    /** 把逐段标好的 SpeakerSpan[] 缓存到磁盘，失败时忽略。 */
    private suspend fun cacheSpans(bookId: String, chapterIndex: Int, spans: List<SpeakerSpan>) {
        // Any serialization or write error is swallowed, so the caller never sees a failure.
        runCatching {
            val json = com.google.gson.Gson().toJson(spans)
            fileStorage.saveChapterAttribution(bookId, chapterIndex, json)
        }
    }

    /** 读某章的说话人归属（无则 null）。 */
    override suspend fun getChapterAttribution(bookId: String, chapterIndex: Int): List<SpeakerSpan>? {
        val json = fileStorage.loadChapterAttribution(bookId, chapterIndex) ?: return null
        return try {
            val type = object : com.google.gson.reflect.TypeToken<List<SpeakerSpan>>() {}.type
            com.google.gson.Gson().fromJson<List<SpeakerSpan>>(json, type)
                ?.takeIf { it.isNotEmpty() }
        } catch (e: Exception) { null }
    }

    /** 取角色名→音色 ID（只含名字与音色都非空的角色，均去首尾空白）。 */
    override suspend fun getCharacterVoiceMap(bookId: String): Map<String, String> {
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
        return characterDao.getCharactersByBookOnce(bookId)
            .map { it.toDomain() }
            .filter { it.name.isNotBlank() && it.voiceSeed > 0 }
            .associate { it.name.trim() to it.voiceSeed }
    }

    companion object {
        /**
         * 人物档案请求的输出 max_tokens：按角色上限（1..12）给预算，结果限制在 6000..16000。
         */
        private fun characterAnalysisMaxTokens(maxCharacters: Int): Int =
            (maxCharacters.coerceIn(1, 12) * 900 + 3200).coerceIn(6000, 16000)

        /**
         * 书籍初始化输出 max_tokens：按角色上限（1..12）给预算，结果限制在 8000..24000。
         */
        private fun bookInitMaxTokens(maxCharacters: Int): Int =
            (maxCharacters.coerceIn(1, 12) * 1200 + 5000).coerceIn(8000, 24000)

    }
}
