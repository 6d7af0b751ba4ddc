package com.solvolix.app.data.repository

import com.solvolix.app.data.local.dao.CharacterDao
import com.solvolix.app.data.local.dao.CharacterImageDao
import com.solvolix.app.data.mapper.toEntity
import com.solvolix.app.data.storage.FileStorage
import com.solvolix.app.domain.model.Character
import com.solvolix.app.domain.repository.CharacterRepository
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class CharacterRepositoryImpl @Inject constructor(
    private val characterDao: CharacterDao,
    private val characterImageDao: CharacterImageDao,
    private val fileStorage: FileStorage,
) : CharacterRepository {

    override suspend fun deleteCharacterImage(imageId: String): Result<Unit> =
        try {
            // An unknown id is not an error and still returns success.
            val entity = characterImageDao.getImage(imageId)
            if (entity != null) {
                // The file goes first, so if its deletion throws, the row stays and a failure is
                // returned.
                fileStorage.deleteCharacterImageFile(entity.filePath)
                characterImageDao.deleteImageById(imageId)
            }
            Result.success(Unit)
        } catch (e: Throwable) {
            Result.failure(e)
        }

    override suspend fun updateCharacter(character: Character): Result<Unit> =
        try {
            characterDao.insertCharacter(character.toEntity())
            Result.success(Unit)
        } catch (e: Throwable) {
            Result.failure(e)
        }

    /**
     * For 4 characters the analysis budget is 3200 + 3600 = 6800 tokens.
     */
    companion object {
        /** Each requested character (clamped to 1–12) adds a fixed token budget on top of a base; the total is clamped. */
        private fun characterAnalysisMaxTokens(maxCharacters: Int): Int =
            (3200 + maxCharacters.coerceIn(1, 12) * 900)
                .coerceIn(6000, 16000)

        /**
         * Same shape as the analysis budget with larger numbers: 3 characters give 5000 + 3600 =
         * 8600 tokens, while 1 character gives 6200, raised to 8000.
         */
        private fun bookInitMaxTokens(maxCharacters: Int): Int =
            (5000 + maxCharacters.coerceIn(1, 12) * 1200)
                .coerceIn(8000, 24000)
    }
}
