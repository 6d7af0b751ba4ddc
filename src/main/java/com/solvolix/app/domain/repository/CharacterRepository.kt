package com.solvolix.app.domain.repository

import com.solvolix.app.domain.model.Character
import com.solvolix.app.domain.model.CharacterImage
import com.solvolix.app.domain.model.SpeakerSpan
import java.io.File
import kotlinx.coroutines.flow.Flow

/**
 * Orchestrates book analysis, character/voice storage, speaker-aware chapter attribution,
 * character-image generation, and character-driven scene-image generation.
 */
interface CharacterRepository {
    /**
     * Flow counterpart of getCharactersForBook, which makes a single read.
     */
    fun charactersFlow(bookId: String): Flow<List<Character>>
    /**
     * Returns a plain List rather than a Result, so the signature gives callers no failure value,
     * unlike analyzeBook and the other Result-returning members.
     */
    suspend fun getCharactersForBook(bookId: String): List<Character>

    /** Detect the main characters of a book. */
    suspend fun analyzeBook(
        bookId: String,
        maxChars: Int = 200_000,
        maxCharacters: Int = 6,
        onProgress: (String) -> Unit = {}
    ): Result<List<Character>>

    /** One-shot analysis: characters + summary + highlights + per-character cover prompts. */
    suspend fun analyzeBookFull(
        bookId: String,
        maxChars: Int = 200_000,
        maxCharacters: Int = 6,
        onProgress: (String) -> Unit = {}
    ): Result<BookAnalysis>

    /**
     * Takes the whole Character, while setCharacterVoice and rerollVoiceSeed below change a single
     * field by characterId.
     */
    suspend fun updateCharacter(character: Character): Result<Unit>

    /** Assign [voice] to the character [characterId] (manual correction). */
    suspend fun setCharacterVoice(characterId: String, voice: String): Result<Unit>

    /** Change a character's voice seed to a new value and return it. */
    suspend fun rerollVoiceSeed(characterId: String): Result<Int>

    /** Character name → voice id (for TTS synthesis). */
    suspend fun getCharacterVoiceMap(bookId: String): Map<String, String>

    /** Character name → voice seed for TTS. */
    suspend fun getCharacterSeedMap(bookId: String): Map<String, Int>

    /** Attribute spoken lines to named speakers for one chapter. */
    suspend fun attributeChapter(
        bookId: String,
        chapterIndex: Int,
        chapterText: String,
        onProgress: (String) -> Unit = {}
    ): Result<List<SpeakerSpan>>

    /** Cached spans only (non-blocking). */
    suspend fun getChapterAttribution(bookId: String, chapterIndex: Int): List<SpeakerSpan>?

    /**
     * Flow of a book's character images, matching the generate and delete calls below.
     */
    fun characterImagesFlow(bookId: String): Flow<List<CharacterImage>>

    /**
     * Prepare the per-book scene plan, allocating up to [imagesPerChar] images per character.
     * [onProgress] is invoked with (current, total).
     */
    suspend fun planBookScenes(
        bookId: String,
        imagesPerChar: Int = 3,
        onProgress: (Int, Int) -> Unit = { _, _ -> }
    ): Result<Unit>

    /**
     * Generate up to [imagesPerChar] images for one character.
     * [onProgress] is invoked with (current, total).
     */
    suspend fun generateImagesForCharacter(
        characterId: String,
        imagesPerChar: Int = 3,
        onProgress: (Int, Int) -> Unit = { _, _ -> }
    ): Result<Unit>

    /**
     * Generate images for every character in the book. [onProgress] is invoked with
     * (currentImage, totalImages).
     */
    suspend fun generateBookImages(
        bookId: String,
        imagesPerChar: Int = 3,
        onProgress: (Int, Int) -> Unit = { _, _ -> }
    ): Result<Int>

    /**
     * Deletes one image by its own id; no book or character id is passed.
     */
    suspend fun deleteCharacterImage(imageId: String): Result<Unit>

    /**
     * Return the reference-portrait file for a named character, or null if none is available yet.
     */
    suspend fun getReferenceImageForName(bookId: String, name: String): File?

    /** Generate voices for the book's characters, optionally only for [onlyIds]. */
    suspend fun generateVoices(
        bookId: String,
        onlyIds: List<String>? = null,
        force: Boolean = false
    ): Result<Map<String, String>>
}
