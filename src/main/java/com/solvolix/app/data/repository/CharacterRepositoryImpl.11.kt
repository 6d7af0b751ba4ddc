package com.solvolix.app.data.repository

import com.solvolix.app.data.ai.LlmRequest
import com.solvolix.app.data.ai.MacLLMService
import com.solvolix.app.domain.model.AIServiceSettings
import com.solvolix.app.domain.model.Character
import com.solvolix.app.domain.model.CharacterScene
import com.solvolix.app.domain.repository.CharacterRepository
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class CharacterRepositoryImpl @Inject constructor(
    private val macLLMService: MacLLMService
) : CharacterRepository {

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
        // Building the profile through JSONObject escapes quotes and newlines in character fields
        // before they are embedded in the prompt text.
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
        // The grounded prompt is used only if at least one occasion has a period or scene tag. A
        // null, empty or all-blank list falls back to the free-choice prompt. The grounded path
        // asks for one scene per occasion, which may be fewer than n.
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
        // A 2048-token cap bounds the reply. A reply cut off mid-JSON fails to parse and falls
        // through to the catch below, returning an empty list.
        val reqs = listOf(LlmRequest(messages = messages, maxTokens = 2048, temperature = 0.2))
        val results = macLLMService.runBatch(reqs, settings, "plan-scenes-${character.id}")
        // runBatch gets a one-element list, so index 0 is this request's result. A failed call
        // yields an empty list rather than an exception.
        val text = results[0].getOrNull() ?: return emptyList()
        return try {
            // Any parse failure, including malformed JSON or a missing key type, lands in the
            // catch and returns an empty list.
            val obj = JSONObject(macLLMService.extractJson(text))
            val arr = obj.optJSONArray("scenes") ?: return emptyList()
            val repaired = ArrayList<CharacterScene>()
            // Never more than n scenes, even if the model returns extra. It may return fewer, so
            // callers pad the result.
            val limit = kotlin.math.min(arr.length(), n)
            for (i in 0 until limit) {
                // Non-object entries are skipped, so the result can be shorter than limit.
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
     * Trims to n, or appends neutral placeholders numbered after the existing scenes. For example,
     * 2 scenes with n = 4 adds 场景3 and 场景4.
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

    /**
     * Builds the text prompt for one scene's full-body image, with scene-specific fields taking
     * priority over the character's static appearance.
     */
    private fun buildImagePrompt(
        character: Character,
        sc: CharacterScene,
        style: String,
        photoRealistic: Boolean,
    ): String {
        val ap = character.appearance
        // Clothing follows the SCENE first — the character's static clothing only backs it
        // up as a fallback.
        val clothing = sc.clothingEn.trim().ifBlank { ap.clothing.trim() }
        // Blank scene and profile clothing drops the clothing line entirely instead of emitting an
        // empty "Wearing".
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
        // The style appears once either way. It leads the framing in illustration mode, and near
        // the end as a tag in photo mode.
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
}
