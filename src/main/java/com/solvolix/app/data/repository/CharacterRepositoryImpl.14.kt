package com.solvolix.app.data.repository

import com.solvolix.app.data.local.dao.CharacterDao
import com.solvolix.app.data.mapper.toDomain
import com.solvolix.app.data.mapper.toEntity
import com.solvolix.app.domain.model.SpeakerSpan
import com.solvolix.app.domain.repository.CharacterRepository
import com.solvolix.app.domain.repository.SettingsRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.random.Random
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

@Singleton
class CharacterRepositoryImpl @Inject constructor(
    private val characterDao: CharacterDao,
    private val settingsRepository: SettingsRepository
) : CharacterRepository {

    companion object {
        // 按角色数量估算 token 预算，并限制在固定区间内
        private fun characterAnalysisMaxTokens(maxCharacters: Int): Int =
            (maxCharacters.coerceIn(1, 12) * 900 + 3200).coerceIn(6000, 16000)

        /**
         * Twelve characters give 12*1200+5000 = 19400 tokens. One gives 6200, which is raised to
         * 8000.
         */
        private fun bookInitMaxTokens(maxCharacters: Int): Int =
            (maxCharacters.coerceIn(1, 12) * 1200 + 5000).coerceIn(8000, 24000)
    }

    override suspend fun setCharacterVoice(characterId: String, voice: String): Result<Unit> = runCatching {
        val entity = characterDao.getCharacter(characterId)?.toDomain() ?: error("角色不存在")
        // 确保有合法 seed
        val seed = if (entity.voiceSeed > 0) entity.voiceSeed else newVoiceSeed()
        characterDao.insertCharacter(entity.copy(voice = voice, voiceSeed = seed).toEntity())
    }

    override suspend fun rerollVoiceSeed(characterId: String): Result<Int> = runCatching {
        val entity = characterDao.getCharacter(characterId)?.toDomain() ?: error("角色不存在")
        val seed = newVoiceSeed()
        characterDao.insertCharacter(entity.copy(voiceSeed = seed).toEntity())
        seed
    }

    /**
     * The upper bound is exclusive, so seeds fall in 1..Int.MAX_VALUE-1. A seed is never 0, so the
     * voiceSeed > 0 check treats 0 or negatives as unset.
     */
    private fun newVoiceSeed(): Int = Random.nextInt(1, Int.MAX_VALUE)

    override suspend fun attributeChapter(
        bookId: String,
        chapterIndex: Int,
        chapterText: String,
        onProgress: (String) -> Unit
    ): Result<List<SpeakerSpan>> = runCatching {
        val settings = settingsRepository.getAIServiceSettings().getOrElse {
            error("未配置 AI 服务：${it.message}")
        }
        val knownNames = characterDao.getCharactersByBookOnce(bookId)
            .map { it.toDomain().name }
            .filter { it.isNotBlank() }
            .distinct()
        val normalized = normalizeText(chapterText)
        // 太短：直接整段当旁白
        if (normalized.length < 20) {
            // If normalization leaves only whitespace, the raw chapter text is kept instead.
            val span = listOf(SpeakerSpan("旁白", normalized.ifBlank { chapterText }))
            cacheSpans(bookId, chapterIndex, span)
            return@runCatching span
        }
        val chunks = splitText(
            normalized,
            chunkSize = 6000,
            maxChunks = 16
        )
        val all = mutableListOf<SpeakerSpan>()
        chunks.forEachIndexed { index, chunk ->
            currentCoroutineContext().ensureActive()
            onProgress("正在标注第 ${index + 1}/${chunks.size} 段…")
            val spans = attributeChunk(chunk, knownNames, settings)
            all.addAll(spans)
        }
        // This way an empty list is never returned or cached when no chunk yields spans.
        if (all.isEmpty()) {
            all.add(SpeakerSpan("旁白", normalized))
        }
        cacheSpans(bookId, chapterIndex, all)
        all
    }

}
