package com.solvolix.app.data.repository

import com.solvolix.app.data.ai.MacImageService
import com.solvolix.app.data.local.dao.CharacterImageDao
import com.solvolix.app.data.mapper.toEntity
import com.solvolix.app.data.storage.FileStorage
import com.solvolix.app.domain.model.AIServiceSettings
import com.solvolix.app.domain.model.Character
import com.solvolix.app.domain.model.CharacterImage
import com.solvolix.app.domain.model.CharacterScene
import com.solvolix.app.domain.model.ImageGenerationSettings
import com.solvolix.app.domain.model.imageStyleIsRealistic
import com.solvolix.app.domain.repository.CharacterRepository
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlinx.coroutines.ensureActive

@Singleton
class CharacterRepositoryImpl @Inject constructor(
    private val characterImageDao: CharacterImageDao,
    private val macImageService: MacImageService,
    private val fileStorage: FileStorage
) : CharacterRepository {

    /** 为角色的每个场景生成立绘：已有同场景图片的跳过，生成成功的写入数据库。 */
    private suspend fun renderScenes(
        character: Character,
        imagesPerChar: Int,
        scenes: List<CharacterScene>,
        serviceSettings: AIServiceSettings,
        imageSettings: ImageGenerationSettings,
        onImageGenerated: (Int, Int) -> Unit
    ) {
        val characterId = character.id
        val existingImages = characterImageDao.getImagesByCharacterOnce(characterId)
        // A mutable copy lets each stored image cover only one scene. Two stored images named
        // "场景1" skip two scenes with that name, not every one.
        val existingScenes = existingImages.map { it.scene }.toMutableList()
        var imageProgress = 0
        onImageGenerated(imageProgress, imagesPerChar)

        val style = imageSettings.artStyle.ifBlank {
            "写实摄影风格：照片级真实、真人皮肤与布料质感、自然光、电影感（必须写实摄影，绝不插画/动漫/3D渲染）"
        }
        val isJimeng = serviceSettings.imageIsExternal()
        // This reads the raw setting, not the fallback style.
        val isRealistic = imageStyleIsRealistic(imageSettings.artStyle)

        var generatedCount = 0
        var skippedCount = 0
        var lastError: String? = null
        for ((idx, sc) in scenes.withIndex()) {
            // Cancellation is checked before each scene, so no new generate call starts after
            // cancel. Images already inserted stay.
            coroutineContext.ensureActive()
            // The counter advances before the skip and failure branches, so every scene moves
            // progress, measured against imagesPerChar.
            imageProgress++
            val sceneCn = sc.sceneCn.ifBlank { "场景${idx + 1}" }

            // The match uses sceneCn after the blank fallback, which is the same value saved as
            // scene below.
            if (existingScenes.remove(sceneCn)) {
                skippedCount++
                onImageGenerated(imageProgress, imagesPerChar)
                continue
            }

            // The seed is fixed per character and scene index, so reruns repeat. For example,
            // abs(hash) 123456 gives 456, and idx 2 gives 456000 + 120000 + 3 = 576003.
            val seed = (abs(characterId.hashCode()) % 1000) * 1000 + 120_000 + idx + 1
            val imagePrompt = buildImagePrompt(character, sc, style, isRealistic)
            val negatives = if (isRealistic) {
                "low quality, deformed, bad anatomy, extra limbs, text, watermark, logo, signature, illustration, drawing, painting, sketch, anime, cartoon, comic, manga, 3d render, cgi, render, octane, unreal, videogame, doll, figurine, plastic skin, cel shading, stylized, flat color, watercolor, oil painting"
            } else {
                "low quality, deformed, bad anatomy, extra limbs, text, watermark, logo, signature"
            }
            val genResult = macImageService.generate(
                prompt = imagePrompt,
                settings = serviceSettings,
                negativePrompt = negatives,
                imageWidth = imageSettings.effectiveWidth(isJimeng),
                imageHeight = imageSettings.effectiveHeight(isJimeng),
                steps = imageSettings.steps,
                cfgValue = imageSettings.cfg,
                seed = seed,
                quality = imageSettings.externalQuality,
                background = imageSettings.externalBackground,
                outputFormat = imageSettings.externalOutputFormat,
                inputFidelity = imageSettings.externalInputFidelity,
                cacheDir = fileStorage.getCharacterImagesDir()
            )

            val file = genResult.getOrNull()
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
                periodCn = sc.periodCn,
                scene = sceneCn,
                imagePath = file.absolutePath,
                prompt = imagePrompt,
                seed = seed,
                generatedAt = System.currentTimeMillis()
            )
            // Each image is inserted as soon as it is produced, so a later failure does not lose
            // it.
            characterImageDao.insertImage(image.toEntity())
            generatedCount++
            onImageGenerated(imageProgress, imagesPerChar)
        }
        // This throws only if nothing was generated or skipped, which includes an empty scenes
        // list. Partial failures return normally.
        if (generatedCount == 0 && skippedCount == 0) {
            throw IllegalStateException(
                "立绘生成失败：" + (lastError ?: "生图服务未出图，可能本机生图服务忙或模式未就绪，可重试")
            )
        }
    }
}
