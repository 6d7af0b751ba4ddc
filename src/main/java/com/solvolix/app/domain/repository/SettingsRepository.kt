package com.solvolix.app.domain.repository

import com.solvolix.app.domain.model.AIServiceSettings
import com.solvolix.app.domain.model.ImageGenerationSettings
import com.solvolix.app.domain.model.ReaderSettings
import com.solvolix.app.domain.tts.TTSConfig
import kotlinx.coroutines.flow.Flow

/**
 * Repository interface for reader settings and preferences
 */
interface SettingsRepository {

    /**
     * Get reader settings as a Flow
     */
    fun getReaderSettingsFlow(): Flow<ReaderSettings>

    /**
     * Save reader settings
     */
    suspend fun saveReaderSettings(settings: ReaderSettings): Result<Unit>

    /**
     * Get current reader settings (one-time read)
     */
    suspend fun getReaderSettings(): Result<ReaderSettings>

    /**
     * Get AI service settings as a Flow
     */
    fun getAIServiceSettingsFlow(): Flow<AIServiceSettings>

    /**
     * Save AI service settings
     */
    suspend fun saveAIServiceSettings(settings: AIServiceSettings): Result<Unit>

    /**
     * Get current AI service settings (one-time read)
     */
    suspend fun getAIServiceSettings(): Result<AIServiceSettings>

    /** Text-to-speech provider settings as a Flow (live). */
    fun getTTSConfigFlow(): Flow<TTSConfig>

    /** Current TTS provider settings (one-time read). */
    suspend fun getTTSConfig(): Result<TTSConfig>

    /** Persist TTS provider settings. */
    suspend fun saveTTSConfig(config: TTSConfig): Result<Unit>

    /** Image-generation (scene image) settings as a Flow (live). */
    fun getImageGenerationSettingsFlow(): Flow<ImageGenerationSettings>

    /** Current image-generation settings (one-time read). */
    suspend fun getImageGenerationSettings(): Result<ImageGenerationSettings>

    /** Persist image-generation settings. */
    suspend fun saveImageGenerationSettings(settings: ImageGenerationSettings): Result<Unit>

    /** Book IDs hidden from the main library. Live. */
    fun getHiddenBookIdsFlow(): Flow<Set<String>>

    /** Show/hide a book in the main library. */
    suspend fun setBookHidden(bookId: String, hidden: Boolean): Result<Unit>
}
