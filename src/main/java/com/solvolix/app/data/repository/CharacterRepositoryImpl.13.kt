package com.solvolix.app.data.repository

import com.solvolix.app.data.ai.LlmRequest
import com.solvolix.app.data.ai.MacLLMService
import com.solvolix.app.data.local.dao.CharacterDao
import com.solvolix.app.data.mapper.toDomain
import com.solvolix.app.data.mapper.toEntity
import com.solvolix.app.domain.repository.CharacterRepository
import com.solvolix.app.domain.repository.SettingsRepository
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class CharacterRepositoryImpl @Inject constructor(
    private val characterDao: CharacterDao,
    private val macLLMService: MacLLMService,
    private val settingsRepository: SettingsRepository
) : CharacterRepository {

    companion object {
        /** 角色分析的输出 token 预算：与人数挂钩，给足输出预算避免截断。 */
        private fun characterAnalysisMaxTokens(maxCharacters: Int): Int =
            (3200 + maxCharacters.coerceIn(1, 12) * 900).coerceIn(6000, 16000)

        /** 建书期联合分析的输出 token 预算：与人数挂钩，给足防截断。 */
        private fun bookInitMaxTokens(maxCharacters: Int): Int =
            (5000 + maxCharacters.coerceIn(1, 12) * 1200).coerceIn(8000, 24000)
    }

    /** 为选中角色批量生成 TTS 一行嗓音描述。onlyIds=null 表示全选；
     *  force=true 时覆盖已有的描述。入库后返回 id→描述映射。 */
    override suspend fun generateVoices(
        bookId: String,
        onlyIds: List<String>?,
        force: Boolean
    ): Result<Map<String, String>> = runCatching {
        val all = characterDao.getCharactersByBookOnce(bookId).map { it.toDomain() }
        if (all.isEmpty()) return@runCatching emptyMap<String, String>()

        // 目标：给了 onlyIds 就按其过滤；否则 force=true 覆盖全部，不然仅补空
        val targets = when {
            // A non-null onlyIds wins over force. An empty list therefore selects nothing and
            // returns an empty map.
            onlyIds != null -> {
                // Only the requested ids are trimmed, not the stored ones. Duplicate ids collapse
                // into one.
                val idSet = onlyIds.map { it.trim() }.toSet()
                all.filter { it.id in idSet }
            }
            force -> all
            else -> all.filter { it.voice.isBlank() }
        }
        if (targets.isEmpty()) return@runCatching emptyMap<String, String>()

        // Settings are read only after targets are known to be non-empty. A failure here surfaces
        // as Result.failure.
        val settings = settingsRepository.getAIServiceSettings()
            .getOrElse { throw IllegalStateException("未配置 AI 服务：${it.message}") }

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
        // A failed call yields null, so every target gets fallbackVoice.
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
                        // The id match is tried before the name. With duplicate names, the last
                        // target with that name wins.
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
            if (v.isNullOrBlank()) built[c.id] = fallbackVoice(c)
        }

        // 入库：每个角色随之拿到一个 voiceSeed —— 已有就沿用，没有才生成一个。
        val byId = targets.associateBy { it.id }
        built.forEach { (cid, v) ->
            val t = byId[cid] ?: return@forEach
            // A seed of zero or less counts as unset and is replaced. A positive seed is kept, so
            // the voice identity survives regeneration.
            val seed = if (t.voiceSeed > 0) t.voiceSeed else newVoiceSeed()
            characterDao.insertCharacter(t.copy(voice = v, voiceSeed = seed).toEntity())
        }
        built
    }

}
