/*
 * Forwards a character id, an image count defaulting to three and a progress callback to the
 * character repository's image generation, returning its Result unchanged.
 */
package com.solvolix.app.domain.usecase

import com.solvolix.app.domain.repository.CharacterRepository
import javax.inject.Inject

class GenerateCharacterImagesUseCase @Inject constructor(
    private val characterRepository: CharacterRepository
) {
    /**
     * The callback takes two Ints; the default ignores both.
     */
    suspend fun execute(
        characterId: String,
        imagesPerChar: Int = 3,
        onProgress: (Int, Int) -> Unit = { _, _ -> }
    ): Result<Unit> {
        return characterRepository.generateImagesForCharacter(characterId, imagesPerChar, onProgress)
    }
}
