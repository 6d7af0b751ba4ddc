package com.solvolix.app.data.repository

import com.solvolix.app.data.ai.LlmRequest
import com.solvolix.app.data.ai.MacLLMService
import com.solvolix.app.domain.model.AIServiceSettings
import com.solvolix.app.domain.model.CharacterAppearance
import com.solvolix.app.domain.model.CharacterScene
import com.solvolix.app.domain.model.Character
import com.solvolix.app.domain.repository.CharacterRepository
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

@Singleton
class CharacterRepositoryImpl @Inject constructor(
    private val macLLMService: MacLLMService
) : CharacterRepository {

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
        if (candidates.isEmpty()) return emptyList()
        return try {
            if (candidates.size <= 16) {
                mergeOnce(era, candidates, maxCharacters, settings)
            } else {
                val groups = candidates.chunked(16)
                val merged = ArrayList<JSONObject>()
                for ((i, group) in groups.withIndex()) {
                    onProgress("精炼候选角色 第 " + (i + 1) + "/" + groups.size + " 组…")
                    // Each group may yield up to maxCharacters entries, so duplicates across
                    // groups are only merged in the final pass.
                    merged.addAll(mergeOnce(era, group, maxCharacters, settings))
                }
                // The final pass receives every group's output, which can exceed 16 items. For
                // example, 40 candidates become groups of 16, 16 and 8, giving 3 group calls plus
                // 1 final call.
                mergeOnce(era, merged, maxCharacters, settings)
            }
        } catch (e: Exception) {
            // Any failure here, in a group call or the final call, discards all partial group
            // results. The fallback then returns the raw candidates in their original order, cut
            // to maxCharacters.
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
        for (item in items) {
            val slim = JSONObject()
            for (key in listOf(
                "name", "aliases", "role", "appearance", "clothing",
                "clothing_common", "personality", "visual_anchor"
            )) {
                val value = item.opt(key)
                // Arrays and nested objects are kept as they are; only values whose text form is
                // blank are dropped.
                if (value != null && value.toString().isNotBlank()) {
                    slim.put(key, value)
                }
            }
            array.put(slim)
        }
        // A null era is sent as an empty JSON object, so the prompt always contains an object.
        val eraText = (era ?: JSONObject()).toString()
        val prompt = ("\n\u4e0b\u9762\u662f\u4e00\u672c\u4e66\u5206\u6bb5\u63d0\u70bc\u51fa\u7684\u591a\u4efd\u89d2\u8272\u4fe1\u606f\u3002\u8bf7\u5408\u5e76\u3001\u53bb\u91cd(\u540c\u540d/\u522b\u540d/\u660e\u663e\u540c\u4e00\u4eba\u5408\u6210\u4e00\u4e2a)\u3001\u628a\u5404\u6bb5\u7ec6\u8282\u878d\u5408\u8865\u5168\uff0c\u5f97\u5230\u66f4\u7acb\u4f53\u4e30\u5bcc\u7684\u89d2\u8272\u57fa\u51c6\u6863\u6848\u3002\n\n\u65f6\u4ee3\u80cc\u666f\uff1a" +
                eraText + "\n\u6700\u591a\u4fdd\u7559 " + maxCharacters +
                " \u4e2a\u4e3b\u8981\u89d2\u8272\u3002\n\n\u8f93\u51fa JSON\uff0c\u7ed3\u6784\u5fc5\u987b\u5982\u4e0b\uff1a\n{\n  \"characters\": [\n    {\n      \"id\": \"char_01\",\n      \"name\": \"\",\n      \"role\": \"\",\n      \"appearance\": { \"face\": \"\", \"hair\": \"\", \"body\": \"\", \"notable_marks\": \"\" },\n      \"personality\": [\"\"],\n      \"visual_anchor\": \"English prompt core that locks the same face, body, hair, clothing identity, and distinctive marks\"\n    }\n  ]\n}\n\n\u8981\u6c42\uff1a\n1. \u628a\u591a\u6bb5\u91cc\u540c\u4e00\u89d2\u8272\u7684\u4fe1\u606f\u878d\u5408\u8865\u5168\uff0c\u76f8\u8c8c\u548c\u4f53\u578b\u5199\u5f97\u8d8a\u5177\u4f53\u8d8a\u597d\uff1aface \u542b\u8138\u578b\u3001\u7709\u773c\u3001\u9f3b\u6881\u3001\u5634\u5507\u3001\u98a7\u9aa8\u3001\u80a4\u8272\u3001\u660e\u786e\u5e74\u9f84\u3001\u795e\u60c5\u6c14\u8d28\uff1bhair \u542b\u53d1\u578b\u53d1\u91cf\u53d1\u8272\u675f\u6cd5\uff1bbody \u5fc5\u987b\u5199\u6e05\u4f53\u578b\u2014\u2014\u8eab\u9ad8\u611f\u3001\u80d6\u7626\u58ee\u3001\u9aa8\u67b6\u3001\u80a9\u80cc\u3001\u6bd4\u4f8b\u3001\u4f53\u6001\u3002\n2. \u3010\u5173\u952e\u00b7\u533a\u5206\u5ea6\u3011\u628a\u6240\u6709\u89d2\u8272\u653e\u5728\u4e00\u8d77\u9010\u4e00\u5bf9\u6bd4\uff0c\u786e\u4fdd\u5f7c\u6b64\u660e\u663e\u4e0d\u540c\uff1a\u5728\u8eab\u9ad8\u3001\u4f53\u578b\u80d6\u7626\u3001\u5e74\u9f84\u3001\u8138\u578b\u3001\u80a4\u8272\u3001\u6c14\u8d28\u4e0a\u4e3b\u52a8\u62c9\u5f00\u5dee\u8ddd\uff0c\u7edd\u4e0d\u5141\u8bb8\u591a\u4e2a\u89d2\u8272\u649e\u6210\u76f8\u4f3c\u6a21\u677f\u3002\u6bcf\u4e2a\u89d2\u8272\u81f3\u5c11\u6709 1-2 \u4e2a\u72ec\u6709\u4f53\u8c8c\u6807\u5fd7\u5199\u8fdb notable_marks\u3002\n3. visual_anchor \u7528\u82f1\u6587\uff0c\u662f\u7a33\u5b9a\u8eab\u4efd\u951a\u70b9\uff0c\u4e14\u5fc5\u987b\u663e\u5f0f\u5199\u51fa\u6b64\u89d2\u8272\u533a\u522b\u4e8e\u5176\u4ed6\u89d2\u8272\u7684\u4f53\u8c8c\u70b9(\u4f8b: taller and leaner than the others / short and stocky and older / round-faced with a heavy build)\uff1asame face identity, same body proportions, same hairstyle, distinctive build and height, distinctive facial features, distinctive clothing\uff1b\u4e3b\u8981\u89d2\u8272\u4e4b\u95f4\u4e0d\u80fd\u5171\u7528\u8fd1\u4f3c\u951a\u70b9\u3002\n4. \u4e0d\u8981\u5199\"unknown/\u672a\u660e\u786e\"\u8fdb\u82f1\u6587\uff1b\u4e0d\u786e\u5b9a\u7684\u7528\u6734\u7d20\u3001\u65f6\u4ee3\u9002\u914d\u7684\u9ed8\u8ba4\u63cf\u8ff0\u6982\u62ec\u3002\n\n\u5206\u6bb5\u4fe1\u606f\uff1a\n" +
                array + "\n").trim()

        // Only one request is sent, so results[0] is the only entry.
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
        // getOrThrow rethrows the request's failure so that mergeRefine falls back instead of
        // using a partial result.
        val text = results[0].getOrThrow()
        val obj = robustParseObject(text) ?: throw IllegalStateException("merge JSON 无法解析")
        val characters = obj.optJSONArray("characters")
            ?: throw IllegalStateException("merge JSON 无 characters")
        val merged = ArrayList<JSONObject>()
        for (i in 0 until characters.length()) {
            val character = characters.optJSONObject(i)
            if (character != null) {
                merged.add(character)
            }
        }
        // An empty result is treated as a failure so that the caller keeps the original candidates
        // rather than ending up with no characters.
        if (merged.isEmpty()) {
            throw IllegalStateException("merge 返回空角色")
        }
        return merged
    }

    // 0 = main, 1 = supporting (default), 2 = minor
    private fun parseImportance(s: String): Int = when {
        // The main-role markers are checked before the minor ones, so a string matching both
        // yields 0. A blank or unrecognised value yields 1.
        s.contains("主角") || s.contains("主要") || s.trim() == "0" -> 0
        s.contains("次要") || s.contains("龙套") || s.trim() == "2" -> 2
        else -> 1
    }

    private fun parseGroundedScenes(arr: JSONArray?): List<CharacterScene>? {
        // Null is returned instead of an empty list both here and when every entry lacks a period
        // and a scene.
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

    private fun jsonToCharacter(c: JSONObject, bookId: String, index: Int, now: Long): Character {
        val appearanceJson = c.optJSONObject("appearance") ?: JSONObject()
        val role = c.optString("role")
        val face = appearanceJson.optString("face")
        val body = appearanceJson.optString("body")
        val marks = appearanceJson.optString("notable_marks")
            .ifBlank { appearanceJson.optString("notableMarks") }
        val hair = appearanceJson.optString("hair")
        val era = appearanceJson.optString("era")
        // Descriptive text from several fields is joined with spaces and passed along with the raw
        // age.
        val age = normalizeCharacterAge(
            appearanceJson.optString("age"),
            listOf(face, body, marks, role, c.optString("visual_anchor")).joinToString(" ")
        )
        val clothing = appearanceJson.optString("clothing")
        val appearance = CharacterAppearance(face, hair, body, marks, era, age, clothing)

        // personality may come as a JSON array or as a delimited string
        val personality = ArrayList<String>()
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
        // This covers a personality value that is neither an array nor a string, such as a number,
        // which optString renders as text.
        if (personality.isEmpty()) {
            val trait = c.optString("personality").trim()
            if (trait.isNotEmpty()) personality.add(trait)
        }

        // Name falls back to id, then to a 1-based placeholder: index 0 gives the suffix 1.
        val name = c.optString("name").ifBlank {
            c.optString("id").ifBlank { "角色" + (index + 1) }
        }
        // A new random id is generated on every call, so converting the same JSON twice yields two
        // distinct characters.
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
}
