/*
 * Turns a passage selected from a book into a generated scene illustration. execute loads the AI
 * service and image settings, the book's character roster and summary, then asks the LLM through
 * analyzeScene for a JSON scene plan whose prompt_en becomes the image prompt. A keyword check
 * over the selection plus its context decides whether adult wording is added to both the prompt
 * and the negative prompt. Character portraits found by name are sent only to an external image
 * service. The image service writes the file to the scene images directory, and the result is
 * recorded through SceneImageRepository, with an unsaved SceneImage returned when recording fails.
 */
package com.solvolix.app.domain.usecase

import android.util.Log
import com.solvolix.app.data.ai.MacImageService
import com.solvolix.app.data.ai.MacLLMService
import com.solvolix.app.data.storage.FileStorage
import com.solvolix.app.domain.model.AIServiceSettings
import com.solvolix.app.domain.model.Character
import com.solvolix.app.domain.model.ImageGenerationSettings
import com.solvolix.app.domain.model.SceneImage
import com.solvolix.app.domain.model.imageNegativeFor
import com.solvolix.app.domain.repository.BookRepository
import com.solvolix.app.domain.repository.CharacterRepository
import com.solvolix.app.domain.repository.SceneImageRepository
import com.solvolix.app.domain.repository.SettingsRepository
import java.io.File
import javax.inject.Inject
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every dependency is an injected val and the class holds no mutable state, so one instance can
 * serve repeated execute calls.
 */
class GenerateSceneImageUseCase @Inject constructor(
    private val settingsRepository: SettingsRepository,
    private val bookRepository: BookRepository,
    private val characterRepository: CharacterRepository,
    private val macLLMService: MacLLMService,
    private val macImageService: MacImageService,
    private val sceneImageRepository: SceneImageRepository,
    private val fileStorage: FileStorage
) {
    /**
     * Returns a failure for a blank selection, unreadable AI settings, failed scene analysis or
     * failed image generation. onProgress is called twice: once before analysis and once before
     * generation. Roster and intro lookups that throw degrade to empty values instead of failing
     * the call.
     */
    suspend fun execute(
        bookId: String,
        chapterIndex: Int,
        sourceText: String,
        contextText: String,
        onProgress: (String) -> Unit = {}
    ): Result<SceneImage> {
        val selected = sourceText.trim()
        if (selected.isBlank()) {
            return Result.failure(IllegalArgumentException("请选择要生成插图的文字"))
        }
        val settings = settingsRepository.getAIServiceSettings().getOrElse {
            return Result.failure(IllegalStateException("无法读取生图服务配置：${it.message ?: "未知错误"}"))
        }
        // Missing or unreadable image settings fall back to defaults, and normalized() is applied
        // in both cases before any style or size is read.
        val imageSettings = (settingsRepository.getImageGenerationSettings().getOrNull()
            ?: ImageGenerationSettings()).normalized()
        val artStyle = imageSettings.artStyle
        // A blank bookId skips every per-book lookup, so the roster, intro and reference portraits
        // all come out empty.
        val characters = if (bookId.isBlank()) emptyList() else (runCatching {
            characterRepository.getCharactersForBook(bookId)
        }.getOrNull() ?: emptyList())
        val bookIntro = buildBookIntro(bookId)
        onProgress("① 读上下文分析场景…")
        val plan = analyzeScene(
            selectedText = selected,
            context = contextText,
            bookIntro = bookIntro,
            characters = characters,
            artStyle = artStyle,
            settings = settings
        ).getOrElse {
            return Result.failure(IllegalStateException("LLM 场景分析失败：${it.message ?: "未知错误"}"))
        }
        // Decided from the raw selection and context, not from LLM output, so the same flag drives
        // both the prompt suffix here and the negative prompt below; analyzeScene recomputes it
        // for its own instructions.
        val adultSceneAllowed = isAdultSceneAllowed(selected, contextText)
        // Each distinct involved name is looked up once, and names with no portrait or a throwing
        // lookup are dropped. For example, involved [A, B, A] where only A has a portrait yields a
        // single (A, path) pair.
        val referenceImages = if (bookId.isBlank()) emptyList<Pair<String, String>>() else plan.involvedCharacters
            .distinct()
            .mapNotNull { name ->
                runCatching { characterRepository.getReferenceImageForName(bookId, name) }.getOrNull()?.let { file ->
                    name to file.absolutePath
                }
            }
        // The adult suffix is applied first and the portrait instruction appended after it, so the
        // final prompt can carry both.
        val prompt = applyAdultScenePromptPolicy(plan.promptEn, adultSceneAllowed)
            .let { basePrompt ->
                // Reference portraits are only uploaded to external image services
                if (settings.imageIsExternal() && referenceImages.isNotEmpty()) {
                    "$basePrompt. Use the uploaded character portraits only as identity, face, hairstyle and clothing references. Compose the complete event, environment, era and camera framing described in the prompt; do not return a portrait sheet or copy a reference image."
                } else {
                    basePrompt
                }
            }
        // The stored analysis ends with the final prompt, so it records both suffixes exactly as
        // sent.
        val analysis = buildSceneAnalysis(
            plan = plan,
            referenceImages = referenceImages,
            finalPrompt = prompt
        )
        onProgress("② 生成场景插图中…")
        Log.i(
            TAG,
            "scene image external=${settings.imageIsExternal()}, selected=${selected.length}, refs=${referenceImages.size}, promptChars=${prompt.length}"
        )
        // Width and height depend on whether the service is external, and portraits are passed as
        // files only in that case. No init image is given. A generation failure is returned
        // unchanged, without the wrapping message used for earlier steps.
        val file = macImageService.generate(
            prompt = prompt,
            settings = settings,
            negativePrompt = buildSceneNegativePrompt(artStyle, adultSceneAllowed),
            width = imageSettings.effectiveWidth(settings.imageIsExternal()),
            height = imageSettings.effectiveHeight(settings.imageIsExternal()),
            steps = imageSettings.steps,
            cfgScale = imageSettings.cfg,
            initImage = null,
            referenceImages = if (settings.imageIsExternal()) referenceImages.map { File(it.second) } else emptyList(),
            denoise = 1.0,
            externalQuality = imageSettings.externalQuality,
            externalBackground = imageSettings.externalBackground,
            externalOutputFormat = imageSettings.externalOutputFormat,
            externalInputFidelity = imageSettings.externalInputFidelity,
            outputDir = fileStorage.sceneImagesDir
        ).getOrElse { return Result.failure(it) }
        Log.i(TAG, "scene image saved path=${file.absolutePath}")
        // If recording fails, still hand back an unsaved image entry
        return sceneImageRepository.recordSceneImage(
            bookId,
            chapterIndex,
            selected,
            prompt,
            analysis,
            0,
            file
        ).recover {
            // The fallback keeps the same path, prompt and analysis as a saved entry, but has an
            // empty id and zeros in the remaining numeric fields.
            SceneImage(
                "",
                bookId,
                chapterIndex,
                selected,
                file.absolutePath,
                prompt,
                0,
                0L,
                analysis
            )
        }
    }

    /**
     * Any exception raised inside, including an LLM or parse failure, is caught by runCatching and
     * returned as a failure, which execute then wraps with its scene-analysis message.
     */
    private suspend fun analyzeScene(
        selectedText: String,
        context: String,
        bookIntro: String,
        characters: List<Character>,
        artStyle: String,
        settings: AIServiceSettings
    ): Result<ScenePlan> = runCatching {
        // At most 12 named characters are listed, one line each. Only non-blank detail fields are
        // kept, joined by a full-width semicolon and cut to 180 chars; a character with only age
        // and clothing set yields two labelled parts. An empty roster produces a placeholder line
        // instead.
        val knownCharacters = characters
            .filter { it.name.isNotBlank() }
            .take(12)
            .joinToString("\n") { c ->
                val detail = listOfNotNull(
                    c.appearance.age.takeIf { it.isNotBlank() }?.let { "年龄=$it" },
                    c.appearance.era.takeIf { it.isNotBlank() }?.let { "时代=$it" },
                    c.appearance.face.takeIf { it.isNotBlank() }?.let { "面部=$it" },
                    c.appearance.clothing.takeIf { it.isNotBlank() }?.let { "常服=$it" },
                    c.visualAnchor.takeIf { it.isNotBlank() }?.let { "英文锚点=$it" }
                ).joinToString("；").take(180)
                "- ${c.name}（${c.role}）: $detail"
            }
            .ifBlank { "（暂无角色库，凭选段判断）" }
        val styleSnippet = artStyle.ifBlank { "realistic photography 写实摄影" }
        val adultSceneAllowed = isAdultSceneAllowed(selectedText, context)
        // Inputs are capped to keep the request small: intro 360 chars, selection 360, context
        // 800. The prompt asks for exactly one JSON object with the keys that are parsed below.
        val userText = buildString {
            append("根据整本书介绍、角色库、小说选段和上下文，分析当前这一幕应如何画。画面必须以【选段】为核心，不要画上下文里的其它时间点。\n\n")
            append("【整本书介绍】\n").append(bookIntro.ifBlank { "（暂无书籍初始化简介）" }.take(360)).append("\n\n")
            append("【已知角色库：名字/身份/年龄/时代/外貌/服饰/英文视觉锚点】\n").append(knownCharacters).append("\n\n")
            append("【选段（核心，画面就画这一刻）】\n").append(selectedText.take(360)).append("\n\n")
            append("【上下文（仅供理解，别画上下文里其它场景）】\n").append(context.take(800)).append("\n\n")
            append("请判断：涉及人物、时代背景、具体时间、地点环境、穿着道具、正在发生的事件、画面重点、主参考角色。\n")
            // This branch mirrors isAdultSceneAllowed, so the LLM is told the same policy that
            // execute later applies to the prompt and negative prompt.
            if (adultSceneAllowed) {
                append("If the selected text depicts adult nudity, erotic tension, revealing clothing, or adult intimacy, keep those adult NSFW elements in prompt_en. Do not sanitize it into a conservative fully-clothed SFW scene. All sexualized characters must be clearly adults, age 18+, with mature adult features; never sexualize minors, teenagers, or childlike bodies.\n")
            } else {
                append("Do not add erotic or nude content unless it is explicit in the selected source text. If any character is explicitly underage, a minor, a child, a teenager, or a school-age student, keep the scene non-sexual.\n")
            }
            append("prompt_en 必须是完整英文生图提示词，明确写入人物年龄/外貌/服饰、时代、时间、场景、事件动作和画风=")
            append(styleSnippet)
            append("）：\n")
            append("""{"characters":["出场角色名"],"era":"时代背景中文","time":"具体时间中文","environment":"地点和环境中文","clothing":"人物穿着/道具中文","event":"正在发生的事件中文","visual_focus":"画面重点中文","primary_character":"最该作为立绘参考的角色名，必须取自角色库；没有就空字符串","prompt_en":"a complete english image prompt"}""")
        }
        Log.i(
            TAG,
            "scene LLM request chars=${userText.length}, roster=${characters.size}, selected=${selectedText.length}, context=${context.length}"
        )
        // Uses a low temperature and a 1400-token cap. An LLM failure is rethrown with its message
        // so that runCatching turns it into a failure.
        val raw = macLLMService.chat(
            messages = listOf(
                "system" to "你是给小说画插图的美术指导。只输出一个 JSON 对象，不要解释，不要 Markdown。",
                "user" to userText
            ),
            settings = settings,
            maxTokens = 1400,
            temperature = 0.2
        ).getOrElse { throw IllegalStateException(it.message ?: "LLM 请求失败") }
        Log.i(TAG, "scene LLM response chars=${raw.length}")
        // The reply must parse to a JSON object. Error messages quote only the first 240 chars of
        // the raw reply.
        val obj = parseJsonObjectLoose(raw)
            ?: throw IllegalStateException("无法解析 LLM 返回的场景 JSON：${raw.take(240)}")
        val promptEn = obj.optString("prompt_en").trim()
        if (promptEn.isBlank()) {
            throw IllegalStateException("LLM 场景 JSON 缺少 prompt_en：${raw.take(240)}")
        }
        // A blank primary_character becomes null. When the characters array is missing or empty,
        // involved falls back to just the primary character, or to an empty list when that is null
        // too.
        val primaryCharacter = obj.optString("primary_character").trim().takeIf { it.isNotBlank() }
        val characterNames = obj.optJSONArray("characters").toStringList()
        val involved = characterNames.ifEmpty { listOfNotNull(primaryCharacter) }
        // Each missing or blank field is shown with a not-identified placeholder. The people line
        // uses the names from the array, not the fallback list.
        val analysis = buildString {
            append("涉及人物：").append(characterNames.joinToString("、").ifBlank { "未识别" }).append('\n')
            append("时代背景：").append(obj.optString("era").ifBlank { "未识别" }).append('\n')
            append("具体时间：").append(obj.optString("time").ifBlank { "未识别" }).append('\n')
            append("地点环境：").append(obj.optString("environment").ifBlank { "未识别" }).append('\n')
            append("穿着道具：").append(obj.optString("clothing").ifBlank { "未识别" }).append('\n')
            append("事件动作：").append(obj.optString("event").ifBlank { "未识别" }).append('\n')
            append("画面重点：").append(obj.optString("visual_focus").ifBlank { "未识别" }).append('\n')
            append("主参考角色：").append(primaryCharacter ?: "无")
        }
        ScenePlan(
            promptEn = promptEn,
            primaryCharacter = primaryCharacter,
            involvedCharacters = involved,
            analysisText = analysis.trim()
        )
    }

    /**
     * Builds three sections: the plan's analysis (or a fixed fallback line when the plan is null
     * or blank), an optional portrait list showing file names only, then the final prompt. The
     * whole result is trimmed.
     */
    private fun buildSceneAnalysis(
        plan: ScenePlan?,
        referenceImages: List<Pair<String, String>>,
        finalPrompt: String
    ): String {
        return buildString {
            plan?.analysisText?.takeIf { it.isNotBlank() }?.let {
                append(it).append('\n')
            } ?: append("LLM 场景分析：未成功解析，已使用选段兜底生成。").append('\n')
            if (referenceImages.isNotEmpty()) {
                appendLine()
                appendLine("命中的角色立绘：")
                // Both backslash and slash separators are stripped, so "a/b\c.png" shows as
                // "c.png" whichever separator style the path uses.
                referenceImages.forEach { (name, path) ->
                    appendLine("- $name: ${path.substringAfterLast('\\').substringAfterLast('/')}")
                }
            }
            appendLine()
            appendLine("最终生图提示词：")
            append(finalPrompt)
        }.trim()
    }

    /**
     * When allowed, a fixed adults-only wording is appended; otherwise the prompt is returned
     * unchanged.
     */
    private fun applyAdultScenePromptPolicy(prompt: String, adultSceneAllowed: Boolean): String {
        if (!adultSceneAllowed) return prompt
        return "$prompt, mature adult characters only, age 18+, sensual adult atmosphere, " +
            "preserve explicit adult intimacy, nudity, revealing clothing, and erotic tension if present in the source text, " +
            "not sanitized, not fully clothed unless the source text says so, no minors, no teen, no childlike body"
    }

    /**
     * imageNegativeFor supplies the style-based default, and the adult case adds age and consent
     * exclusions to it.
     */
    private fun buildSceneNegativePrompt(artStyle: String, adultSceneAllowed: Boolean): String {
        val defaultNegative = imageNegativeFor(artStyle)
        return if (adultSceneAllowed) {
            "$defaultNegative, minor, underage, teen, teenager, child, childish body, loli, shota, school uniform, non-consensual"
        } else {
            defaultNegative
        }
    }

    /**
     * Needs at least one adult cue and no underage cue across the selection plus context. An
     * underage cue anywhere in the context therefore blocks adult mode even when the selection has
     * none.
     */
    private fun isAdultSceneAllowed(selectedText: String, context: String): Boolean {
        val text = selectedText + "\n" + context
        return hasAdultSceneCue(text) && !hasUnderageCue(text)
    }

    /**
     * Chinese cues are matched against the original text and English cues against the lowercased
     * text, so English matching ignores case. All cues match as plain substrings, so
     * single-character cues fire wherever that character appears.
     */
    private fun hasAdultSceneCue(text: String): Boolean {
        val normalized = text.lowercase()
        val chineseCues = listOf(
            "裸", "赤裸", "裸体", "露出", "乳", "胸", "酥胸", "雪肤", "肌肤", "香艳",
            "媚", "娇喘", "欲", "情欲", "春色", "春宫", "欢好", "交欢", "云雨", "房事", "合欢",
            "缠绵", "亲吻", "拥吻", "床榻", "床上", "衣衫不整", "褪去", "解开衣", "沐浴", "浴"
        )
        val englishCues = listOf(
            "nsfw", "nude", "nudity", "naked", "topless", "erotic", "sensual", "sexual",
            "intimate", "seductive", "revealing", "bedroom", "boudoir", "kiss"
        )
        return chineseCues.any { text.contains(it) } || englishCues.any { normalized.contains(it) }
    }

    /**
     * Uses the same substring matching, so "teen" also matches inside longer words such as
     * "teenager".
     */
    private fun hasUnderageCue(text: String): Boolean {
        val normalized = text.lowercase()
        val chineseCues = listOf(
            "未成年", "儿童", "孩子", "小孩", "幼女", "幼童", "小学", "小学生", "初中", "初中生",
            "高中", "高中生", "中学生", "少年", "少女", "萝莉", "正太"
        )
        val englishCues = listOf("minor", "underage", "child", "teen", "loli", "shota")
        return chineseCues.any { text.contains(it) } || englishCues.any { normalized.contains(it) }
    }

    /**
     * Returns an empty string for a blank id, a missing book or a lookup that throws. Otherwise it
     * returns labelled summary and highlights lines, keeping only non-blank ones and joining them
     * with a newline.
     */
    private suspend fun buildBookIntro(bookId: String): String {
        if (bookId.isBlank()) return ""
        val book = runCatching { bookRepository.getBook(bookId).getOrNull() }.getOrNull() ?: return ""
        return listOfNotNull(
            book.summary.takeIf { it.isNotBlank() }?.let { "概要：$it" },
            book.highlights.takeIf { it.isNotBlank() }?.let { "特点：$it" }
        ).joinToString("\n")
    }

    /**
     * A blank style gives a realistic-illustration lead-in; otherwise the style itself opens the
     * prompt.
     */
    private fun defaultScenePrompt(selectedText: String, artStyle: String): String {
        return if (artStyle.isBlank()) {
            "Create a realistic illustration of this book scene: $selectedText"
        } else {
            "$artStyle. An illustration of this book scene: $selectedText"
        }
    }

    /**
     * A null array gives an empty list. Entries are read with optString, trimmed, and dropped when
     * blank.
     */
    private fun JSONArray?.toStringList(): List<String> {
        if (this == null) return emptyList()
        val result = mutableListOf<String>()
        for (i in 0 until length()) {
            optString(i).trim().takeIf { it.isNotBlank() }?.let(result::add)
        }
        return result
    }

    /**
     * The text from extractJson must start with "{" after leading whitespace; arrays, malformed
     * JSON and any thrown exception all yield null.
     */
    private fun parseJsonObjectLoose(raw: String): JSONObject? {
        return runCatching {
            val json = macLLMService.extractJson(raw)
            if (!json.trimStart().startsWith("{")) null else JSONObject(json)
        }.getOrNull()
    }

    /**
     * Carries the prompt, primary character, involved names and analysis text from analyzeScene
     * back to execute.
     */
    private data class ScenePlan(
        val promptEn: String,
        val primaryCharacter: String?,
        val involvedCharacters: List<String>,
        val analysisText: String
    )

    private companion object {
        const val TAG = "GenerateSceneImageUseCase"
    }
}
