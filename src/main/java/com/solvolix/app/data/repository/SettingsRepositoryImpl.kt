/*
 * Stores and reads the app's user settings in one Jetpack DataStore of Preferences. The settings
 * fall into TTS, reader, image generation, AI service and hidden-library-book groups, and each
 * group has its own key object. Each save runs one `dataStore.edit` transaction and turns any
 * exception into `Result.failure`. Each one-shot read maps `dataStore.data`, sends upstream errors
 * to a `catch` handler and takes `first()`; the flow reads return the same mapped stream without
 * `first()`. AI service settings are built in `aiServiceSettingsFrom`, which falls back to the
 * older single external-LLM keys when no per-profile value is stored.
 */
package com.solvolix.app.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.solvolix.app.domain.model.AIServiceDefaults
import com.solvolix.app.domain.model.AIServiceSettings
import com.solvolix.app.domain.model.AiProviderMode
import com.solvolix.app.domain.model.ExternalLlmProfile
import com.solvolix.app.domain.model.ImageGenerationSettings
import com.solvolix.app.domain.model.ReaderSettings
import com.solvolix.app.domain.repository.SettingsRepository
import com.solvolix.app.domain.tts.TTSConfig
import com.solvolix.app.domain.tts.TTSProvider
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.catch

/**
 * Implementation of settings repository using DataStore.
 */
@Singleton
class SettingsRepositoryImpl @Inject constructor(
    @ApplicationContext private val context: Context
) : SettingsRepository {

    /**
     * Every read and write in this class goes through this one store, so all the key objects below
     * share a single key namespace and must not reuse a name.
     */
    private val dataStore: DataStore<Preferences> = context.dataStore
    
    companion object {
        /**
         * Returns true for DASHSCOPE_QWEN until the migration flag is set, whatever value is
         * stored. For example, (DASHSCOPE_QWEN, false, false) gives true, (DASHSCOPE_QWEN, false,
         * true) gives false, and any other provider with a null stored value gives false.
         */
        fun resolvePerCharacterNarration(
            provider: TTSProvider,
            storedValue: Boolean?,
            dashScopeMigrationApplied: Boolean
        ): Boolean {
            return when {
                provider == TTSProvider.DASHSCOPE_QWEN && !dashScopeMigrationApplied -> true
                else -> storedValue ?: false
            }
        }
    }
    
    // TTS Keys
    internal object TTSKeys {
        /**
         * The string passed to each key is the name it is persisted under, so renaming one drops
         * every value already saved under it.
         */
        val PROVIDER = stringPreferencesKey("tts_provider")
        val API_KEY = stringPreferencesKey("tts_api_key")
        val QWEN_SERVICE_URL = stringPreferencesKey("tts_qwen_service_url")
        val SPEED = floatPreferencesKey("tts_speed")
        val VOICE = stringPreferencesKey("tts_voice")
        val VOLUME = floatPreferencesKey("tts_volume")
        val PER_CHARACTER = booleanPreferencesKey("tts_per_character")
        val DASHSCOPE_PER_CHARACTER_MIGRATED =
            booleanPreferencesKey("tts_dashscope_per_character_migrated_v1")
        val NARRATOR_VOICE = stringPreferencesKey("tts_narrator_voice")
        /**
         * The stored seed is passed through normalizeNarratorSeed when read, where zero and
         * negative values count as absent.
         */
        val NARRATOR_SEED = intPreferencesKey("tts_narrator_seed")
        val EXT_BASE_URL = stringPreferencesKey("tts_ext_base_url")
        val EXT_MODEL = stringPreferencesKey("tts_ext_model")
        val EXT_VOICE = stringPreferencesKey("tts_ext_voice")
    }
    
    /**
     * The whole config is written inside one edit block, so observers see either all of the new
     * values or none of them. A failing write is returned as a failure instead of thrown.
     */
    override suspend fun saveTTSConfig(config: TTSConfig): Result<Unit> {
        return try {
            dataStore.edit { prefs -> saveTTSConfigPreferences(prefs, config) }
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * Uses the same AIServiceDefaults rule as migrateDefaultTtsUrl, so TTS config URLs and AI
     * service TTS URLs are normalized alike.
     */
    internal fun migrateDefaultQwenTtsUrl(url: String): String =
        AIServiceDefaults.normalizeTtsUrl(url)

    /**
     * "QWEN" is mapped to FASTER_QWEN before valueOf is tried. Null gives the default, and a name
     * that valueOf rejects is caught by runCatching, so "UNKNOWN" also gives the default instead
     * of throwing.
     */
    internal fun parseStoredTTSProvider(value: String?, default: TTSProvider): TTSProvider =
        when (value) {
            "QWEN" -> TTSProvider.FASTER_QWEN
            null -> default
            else -> runCatching { TTSProvider.valueOf(value) }.getOrDefault(default)
        }

    /**
     * Stored provider "QWEN" resets the voice to the default even when a voice is stored. For
     * example, ("QWEN", "v1") gives defaults.voice, ("FASTER_QWEN", "v1") gives "v1", and
     * ("FASTER_QWEN", null) gives defaults.voice.
     */
    internal fun migrateStoredTTSVoice(
        storedProvider: String?,
        storedVoice: String?,
        defaults: TTSConfig
    ): String {
        if (storedProvider == "QWEN") return defaults.voice
        if (storedVoice == null) return defaults.voice
        return storedVoice
    }

    /**
     * Only positive seeds are kept: 42 stays 42, while 0, -5 and null all become
     * defaults.narratorSeed.
     */
    internal fun normalizeNarratorSeed(seed: Int?, defaults: TTSConfig): Int {
        val normalized = seed?.takeIf { it > 0 }
        return normalized ?: defaults.narratorSeed
    }


    /**
     * Builds the defaults once and hands them to both the mapped flow and the error fallback.
     * `first()` takes the current snapshot and cancels collection, and anything the fallback still
     * throws ends up in Result.failure.
     */
    override suspend fun getTTSConfig(): Result<TTSConfig> {
        return try {
            val defaults = TTSConfig()
            val config = TtsConfigMappedFlow(dataStore.data, this, defaults)
                .catch { ttsConfigFallback(this, it) }
                .first()
            
            Result.success(config)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * Unlike getTTSConfig, this keeps emitting a new config each time the store changes. The
     * defaults are built once per call to this method, not once per emission.
     */
    override fun getTTSConfigFlow(): Flow<TTSConfig> {
        val defaults = TTSConfig()
        return TtsConfigFlow(dataStore.data, this, defaults)
            .catch { ttsConfigFlowFallback(this, it) }
    }
    
    /**
     * Writes through applyReaderSettings inside a single edit, the same pattern as saveTTSConfig.
     */
    override suspend fun saveReaderSettings(settings: ReaderSettings): Result<Unit> {
        return try {
            dataStore.edit { prefs -> applyReaderSettings(prefs, settings) }
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * One-shot read of the current reader settings; errors in the mapped flow are handed to
     * readerSettingsFallback before `first()` is taken.
     */
    override suspend fun getReaderSettings(): Result<ReaderSettings> {
        return try {
            val settings = ReaderSettingsMappedFlow(dataStore.data, this)
                .catch { readerSettingsFallback(this, it) }
                .first()
            
            Result.success(settings)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * Long-lived stream of reader settings; upstream errors go to emitDefaultReaderSettings inside
     * `catch`.
     */
    override fun getReaderSettingsFlow(): Flow<ReaderSettings> {
        return ReaderSettingsFlow(dataStore.data, this)
            .catch { emitDefaultReaderSettings(it) }
    }
    
    /**
     * Writes through applyImageGenerationSettings inside a single edit block.
     */
    override suspend fun saveImageGenerationSettings(settings: ImageGenerationSettings): Result<Unit> {
        return try {
            dataStore.edit { prefs -> applyImageGenerationSettings(prefs, settings) }
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * ImageGenerationSettingsFlow takes only the raw data flow and no reference to this
     * repository, unlike the TTS and reader flows.
     */
    override suspend fun getImageGenerationSettings(): Result<ImageGenerationSettings> {
        return try {
            val settings = ImageGenerationSettingsFlow(dataStore.data)
                .catch { emitDefaultImageGenerationSettings(it) }
                .first()
            
            Result.success(settings)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * Uses the same mapping as the one-shot read but a separate `catch` handler,
     * emitDefaultImageGenerationSettingsFlow.
     */
    override fun getImageGenerationSettingsFlow(): Flow<ImageGenerationSettings> {
        return ImageGenerationSettingsFlow(dataStore.data)
            .catch { emitDefaultImageGenerationSettingsFlow(it) }
    }

    internal object ImageKeys {
        /**
         * This key holds apiKey. The stored name is kept as-is so existing values still
         * load.
         */
        val API_KEY = stringPreferencesKey("image_generation_api_key")
        val WIDTH = intPreferencesKey("image_generation_width")
        val HEIGHT = intPreferencesKey("image_generation_height")
        val STEPS = intPreferencesKey("image_generation_steps")
        val CFG = floatPreferencesKey("image_generation_cfg")
        val ART_STYLE = stringPreferencesKey("image_generation_art_style")
        /**
         * The EXTERNAL_* keys are stored separately from WIDTH, HEIGHT and the other keys above,
         * so each set keeps its own values.
         */
        val EXTERNAL_QUALITY = stringPreferencesKey("image_generation_external_quality")
        val EXTERNAL_WIDTH = intPreferencesKey("image_generation_external_width")
        val EXTERNAL_HEIGHT = intPreferencesKey("image_generation_external_height")
        val EXTERNAL_BACKGROUND = stringPreferencesKey("image_generation_external_background")
        val EXTERNAL_OUTPUT_FORMAT = stringPreferencesKey("image_generation_external_output_format")
        val EXTERNAL_INPUT_FIDELITY = stringPreferencesKey("image_generation_external_input_fidelity")
    }

    internal object ReaderKeys {
        /**
         * Reader font size, colours, spacing and mode keys, written by applyReaderSettings.
         */
        val FONT_SIZE = intPreferencesKey("reader_font_size")
        val FONT_FAMILY = stringPreferencesKey("reader_font_family")
        val BACKGROUND_COLOR = intPreferencesKey("reader_background_color")
        val BACKGROUND_THEME = stringPreferencesKey("reader_background_theme")
        val BACKGROUND_LAYOUT = stringPreferencesKey("reader_background_layout")
        val LINE_SPACING = floatPreferencesKey("reader_line_spacing")
        val PARAGRAPH_SPACING = floatPreferencesKey("reader_paragraph_spacing")
        val HORIZONTAL_PADDING = intPreferencesKey("reader_horizontal_padding")
        val FIRST_LINE_INDENT = intPreferencesKey("reader_first_line_indent")
        val TEXT_ALIGNMENT = stringPreferencesKey("reader_text_alignment")
        val KEEP_SCREEN_ON = booleanPreferencesKey("reader_keep_screen_on")
        val READING_MODE = stringPreferencesKey("reader_reading_mode")
    }

    internal object AIServiceKeys {
        /**
         * The LLM_QWEN_* and LLM_GPT_* keys hold per-profile values. The LLM_EXT_* keys are still
         * read by aiServiceSettingsFrom as the fallback source for those profiles.
         */
        val LLM_URL = stringPreferencesKey("ai_llm_url")
        val LLM_MODEL = stringPreferencesKey("ai_llm_model")
        val LLM_API_KEY = stringPreferencesKey("ai_llm_api_key")
        val LLM_ASYNC_JOBS = booleanPreferencesKey("ai_llm_async_jobs")
        val IMAGE_URL = stringPreferencesKey("ai_image_url")
        val IMAGE_API_KEY = stringPreferencesKey("ai_image_api_key")
        val TTS_URL = stringPreferencesKey("ai_tts_url")
        val TOKEN = stringPreferencesKey("ai_token")
        val LLM_PROVIDER = stringPreferencesKey("ai_llm_provider")
        val LLM_EXT_URL = stringPreferencesKey("ai_llm_ext_url")
        val LLM_EXT_MODEL = stringPreferencesKey("ai_llm_ext_model")
        val LLM_EXT_API_KEY = stringPreferencesKey("ai_llm_ext_api_key")
        val LLM_EXTERNAL_PROFILE = stringPreferencesKey("ai_llm_external_profile")
        val LLM_QWEN_URL = stringPreferencesKey("ai_llm_qwen_url")
        val LLM_QWEN_MODEL = stringPreferencesKey("ai_llm_qwen_model")
        val LLM_QWEN_API_KEY = stringPreferencesKey("ai_llm_qwen_api_key")
        val LLM_GPT_URL = stringPreferencesKey("ai_llm_gpt_url")
        val LLM_GPT_MODEL = stringPreferencesKey("ai_llm_gpt_model")
        val LLM_GPT_API_KEY = stringPreferencesKey("ai_llm_gpt_api_key")
        val IMAGE_PROVIDER = stringPreferencesKey("ai_image_provider")
        val IMAGE_EXT_URL = stringPreferencesKey("ai_image_ext_url")
        val IMAGE_EXT_MODEL = stringPreferencesKey("ai_image_ext_model")
        val IMAGE_EXT_API_KEY = stringPreferencesKey("ai_image_ext_api_key")
        val ANALYSIS_MAX_CHARS = intPreferencesKey("ai_analysis_max_chars")
    }

    /**
     * Load and save both pass URLs through this, so a value is normalized the same way on its way
     * in and out.
     */
    private fun migrateDefaultLlmUrl(url: String): String =
        AIServiceDefaults.normalizeLlmUrl(url)

    /**
     * A blank model (including whitespace only) or the one model file name listed below is
     * replaced by the default model; any other name is returned unchanged.
     */
    private fun migrateDefaultLlmModel(model: String): String {
        return when {
            model.isBlank() -> AIServiceSettings().llmModel
            model == "Qwen3.6-35B-A3B-Uncensored-ModelAuthor-Aggressive-Q4_K_P.gguf" -> AIServiceSettings().llmModel
            else -> model
        }
    }

    private fun migrateDefaultImageUrl(url: String): String =
        AIServiceDefaults.normalizeImageUrl(url)

    private fun migrateDefaultTtsUrl(url: String): String =
        AIServiceDefaults.normalizeTtsUrl(url)

    /**
     * The input is trimmed and lowercased first, so " Qwen-Max " gives QWEN. The "qwen" substring
     * test runs before the exact GPT name match, and anything else is CUSTOM.
     */
    private fun inferLegacyExternalProfile(model: String): ExternalLlmProfile {
        val normalized = model.trim().lowercase()
        return when {
            normalized.contains("qwen") -> ExternalLlmProfile.QWEN
            normalized == "gpt-5.6-luna" ->
                ExternalLlmProfile.GPT
            else -> ExternalLlmProfile.CUSTOM
        }
    }

    /**
     * Each field takes its stored value when present, otherwise the matching field of a fresh
     * AIServiceSettings().
     */
    internal fun aiServiceSettingsFrom(prefs: Preferences): AIServiceSettings = with(prefs) {
        val defaults = AIServiceSettings()
        // True once any of model, API key or async-jobs is stored. saveAIServiceSettings writes
        // all three, so this becomes true after the first save.
        val hasMigrated = this[AIServiceKeys.LLM_MODEL] != null ||
            this[AIServiceKeys.LLM_API_KEY] != null ||
            this[AIServiceKeys.LLM_ASYNC_JOBS] != null
        // Missing external values read as empty strings, and these are also returned unchanged as
        // llmExt* fields.
        val legacyExtUrl = this[AIServiceKeys.LLM_EXT_URL] ?: ""
        val legacyExtModel = this[AIServiceKeys.LLM_EXT_MODEL] ?: ""
        val legacyExtKey = this[AIServiceKeys.LLM_EXT_API_KEY] ?: ""
        val storedExternalProfile = this[AIServiceKeys.LLM_EXTERNAL_PROFILE]
        // A stored profile name wins. Without one, the profile is guessed from the external model
        // name, e.g. "qwen-plus" gives QWEN.
        val legacyProfile = if (storedExternalProfile == null) {
            inferLegacyExternalProfile(legacyExtModel)
        } else {
            ExternalLlmProfile.fromString(storedExternalProfile)
        }

        // Uses the external value only when no profile key is stored, the guessed profile matches
        // this field's profile and the value is not blank. For example, with no profile stored,
        // external model "qwen-plus" and external URL X, llmQwenBaseUrl gets X and llmGptBaseUrl
        // gets its default.
        fun legacyOrDefault(profile: ExternalLlmProfile, legacy: String, default: String): String =
            when {
                storedExternalProfile == null &&
                    legacyProfile == profile && legacy.isNotBlank() -> legacy
                else -> default
            }

        // Fields using `ifBlank` with `?:` fall back to the default for both a missing key and a
        // stored blank string. The final copy replaces analysisMaxChars with
        // normalizedAnalysisMaxChars(), so a stored value outside what that method accepts is
        // never returned as is.
        AIServiceSettings(
            // A stored LLM URL is only honoured once other LLM settings have been saved
            llmBaseUrl = migrateDefaultLlmUrl(
                (if (hasMigrated) this[AIServiceKeys.LLM_URL] else null) ?: defaults.llmBaseUrl
            ),
            llmModel = migrateDefaultLlmModel(
                this[AIServiceKeys.LLM_MODEL] ?: defaults.llmModel
            ),
            llmApiKey = this[AIServiceKeys.LLM_API_KEY]?.ifBlank { defaults.llmApiKey }
                ?: defaults.llmApiKey,
            imageBaseUrl = migrateDefaultImageUrl(
                this[AIServiceKeys.IMAGE_URL] ?: defaults.imageBaseUrl
            ),
            imageApiKey = this[AIServiceKeys.IMAGE_API_KEY]?.ifBlank { defaults.imageApiKey }
                ?: defaults.imageApiKey,
            ttsBaseUrl = migrateDefaultTtsUrl(
                this[AIServiceKeys.TTS_URL] ?: defaults.ttsBaseUrl
            ),
            token = this[AIServiceKeys.TOKEN] ?: defaults.token,
            llmAsyncJobs = this[AIServiceKeys.LLM_ASYNC_JOBS] ?: defaults.llmAsyncJobs,
            llmProvider = AiProviderMode.fromString(this[AIServiceKeys.LLM_PROVIDER]),
            llmExternalProfile = legacyProfile,
            llmQwenBaseUrl = this[AIServiceKeys.LLM_QWEN_URL]
                ?: legacyOrDefault(
                    ExternalLlmProfile.QWEN,
                    legacyExtUrl,
                    defaults.llmQwenBaseUrl
                ),
            llmQwenModel = this[AIServiceKeys.LLM_QWEN_MODEL]
                ?: legacyOrDefault(
                    ExternalLlmProfile.QWEN,
                    legacyExtModel,
                    defaults.llmQwenModel
                ),
            llmQwenApiKey = this[AIServiceKeys.LLM_QWEN_API_KEY]
                ?: legacyOrDefault(
                    ExternalLlmProfile.QWEN,
                    legacyExtKey,
                    defaults.llmQwenApiKey
                ),
            llmGptBaseUrl = this[AIServiceKeys.LLM_GPT_URL]
                ?: legacyOrDefault(
                    ExternalLlmProfile.GPT,
                    legacyExtUrl,
                    defaults.llmGptBaseUrl
                ),
            llmGptModel = this[AIServiceKeys.LLM_GPT_MODEL]
                ?: legacyOrDefault(
                    ExternalLlmProfile.GPT,
                    legacyExtModel,
                    defaults.llmGptModel
                ),
            llmGptApiKey = this[AIServiceKeys.LLM_GPT_API_KEY]
                ?: legacyOrDefault(
                    ExternalLlmProfile.GPT,
                    legacyExtKey,
                    defaults.llmGptApiKey
                ),
            llmExtBaseUrl = legacyExtUrl,
            llmExtModel = legacyExtModel,
            llmExtApiKey = legacyExtKey,
            imageProvider = AiProviderMode.fromString(this[AIServiceKeys.IMAGE_PROVIDER]),
            imageExtBaseUrl = this[AIServiceKeys.IMAGE_EXT_URL]?.ifBlank { defaults.imageExtBaseUrl }
                ?: defaults.imageExtBaseUrl,
            imageExtModel = this[AIServiceKeys.IMAGE_EXT_MODEL]?.ifBlank { defaults.imageExtModel }
                ?: defaults.imageExtModel,
            imageExtApiKey = this[AIServiceKeys.IMAGE_EXT_API_KEY]?.ifBlank { defaults.imageExtApiKey }
                ?: defaults.imageExtApiKey,
            analysisMaxChars = this[AIServiceKeys.ANALYSIS_MAX_CHARS] ?: defaults.analysisMaxChars
        ).let { settings ->
            settings.copy(
                analysisMaxChars = settings.normalizedAnalysisMaxChars()
            )
        }
    }

    override suspend fun saveAIServiceSettings(settings: AIServiceSettings): Result<Unit> {
        return try {
            // Every key is written in one edit, so a reader never sees settings from two different
            // saves mixed together.
            dataStore.edit { prefs ->
                prefs[AIServiceKeys.LLM_URL] = migrateDefaultLlmUrl(settings.llmBaseUrl)
                prefs[AIServiceKeys.LLM_MODEL] = migrateDefaultLlmModel(settings.llmModel)
                // LLM_API_KEY, IMAGE_API_KEY and TOKEN are stored exactly as given, while the
                // per-profile and external strings further down are trimmed.
                prefs[AIServiceKeys.LLM_API_KEY] = settings.llmApiKey
                prefs[AIServiceKeys.LLM_ASYNC_JOBS] = settings.llmAsyncJobs
                prefs[AIServiceKeys.IMAGE_URL] = migrateDefaultImageUrl(settings.imageBaseUrl)
                prefs[AIServiceKeys.IMAGE_API_KEY] = settings.imageApiKey
                prefs[AIServiceKeys.TTS_URL] = migrateDefaultTtsUrl(settings.ttsBaseUrl)
                prefs[AIServiceKeys.TOKEN] = settings.token
                // Enums are stored by `name` and read back through AiProviderMode.fromString and
                // ExternalLlmProfile.fromString, so renaming an enum constant changes what old
                // stored strings map to.
                prefs[AIServiceKeys.LLM_PROVIDER] = settings.llmProvider.name
                // Once this profile key is written, storedExternalProfile is no longer null on
                // load, so legacyOrDefault stops using the LLM_EXT_* values and the per-profile
                // keys written below are used instead.
                prefs[AIServiceKeys.LLM_EXTERNAL_PROFILE] = settings.llmExternalProfile.name
                prefs[AIServiceKeys.LLM_QWEN_URL] = settings.llmQwenBaseUrl.trim()
                prefs[AIServiceKeys.LLM_QWEN_MODEL] = settings.llmQwenModel.trim()
                prefs[AIServiceKeys.LLM_QWEN_API_KEY] = settings.llmQwenApiKey.trim()
                prefs[AIServiceKeys.LLM_GPT_URL] = settings.llmGptBaseUrl.trim()
                prefs[AIServiceKeys.LLM_GPT_MODEL] = settings.llmGptModel.trim()
                prefs[AIServiceKeys.LLM_GPT_API_KEY] = settings.llmGptApiKey.trim()
                prefs[AIServiceKeys.LLM_EXT_URL] = settings.llmExtBaseUrl.trim()
                prefs[AIServiceKeys.LLM_EXT_MODEL] = settings.llmExtModel.trim()
                prefs[AIServiceKeys.LLM_EXT_API_KEY] = settings.llmExtApiKey.trim()
                prefs[AIServiceKeys.IMAGE_PROVIDER] = settings.imageProvider.name
                prefs[AIServiceKeys.IMAGE_EXT_URL] = settings.imageExtBaseUrl.trim()
                prefs[AIServiceKeys.IMAGE_EXT_MODEL] = settings.imageExtModel.trim()
                prefs[AIServiceKeys.IMAGE_EXT_API_KEY] = settings.imageExtApiKey.trim()
                // The value is normalized here and again on load, so both paths apply the same
                // range.
                prefs[AIServiceKeys.ANALYSIS_MAX_CHARS] = settings.normalizedAnalysisMaxChars()
            }
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * The catch handler is a named object passed directly, not a lambda; `first()` then takes the
     * current snapshot.
     */
    override suspend fun getAIServiceSettings(): Result<AIServiceSettings> {
        return try {
            val settings = AIServiceSettingsMapFlow(dataStore.data, this)
                .catch(AIServiceSettingsFallback)
                .first()

            Result.success(settings)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Emits a fresh AIServiceSettings each time the store changes, with errors handled by
     * AIServiceSettingsFlowFallback.
     */
    override fun getAIServiceSettingsFlow(): Flow<AIServiceSettings> {
        return AiServiceSettingsFlow(dataStore.data, this)
            .catch(AIServiceSettingsFlowFallback)
    }

    internal object LibraryKeys {
        /**
         * Hidden books are one string set of book IDs, so adding the same ID twice keeps a single
         * entry.
         */
        val HIDDEN_BOOK_IDS = stringSetPreferencesKey("library_hidden_book_ids")
    }

    /**
     * Emits the current set of hidden IDs and then each change to it.
     */
    override fun getHiddenBookIdsFlow(): Flow<Set<String>> {
        return HiddenBookIdsMapFlow(dataStore.data)
            .catch(HiddenBookIdsFlowFallback)
    }

    /**
     * bookId and hidden are passed to setBookHiddenPreferences in the order (hidden, bookId),
     * which differs from this method's own parameter order.
     */
    override suspend fun setBookHidden(bookId: String, hidden: Boolean): Result<Unit> {
        return try {
            dataStore.edit { prefs -> setBookHiddenPreferences(prefs, hidden, bookId) }
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

}
