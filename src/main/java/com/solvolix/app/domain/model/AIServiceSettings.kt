/*
 * Holds the AI endpoint settings and works out which LLM base URL, model and API key a request
 * should use. The effective* methods are the entry points: each calls llmIsExternal, which uses
 * the top-level llm fields for HOME and, for OPENAI_COMPAT, a selectedExternal* helper that picks
 * one credential slot by llmExternalProfile. Adding a profile value means adding a branch to each
 * of the three when expressions.
 */
package com.solvolix.app.domain.model

data class AIServiceSettings(
    val llmBaseUrl: String = "http://home-server.example:18080/v1",
    val llmModel: String = "Qwen3.6-35B-A3B-Uncensored-HauhauCS-Aggressive-IQ4_NL.gguf",
    val llmApiKey: String = "",
    val imageBaseUrl: String = "http://home-server.example:18188",
    val imageApiKey: String = "",
    val ttsBaseUrl: String = "http://home-server.example:18786",
    val token: String = "",
    val llmAsyncJobs: Boolean = true,
    // llmProvider / imageProvider:
    //   HOME            = 自建服务
    //   OPENAI_COMPAT   = 外部 OpenAI 兼容供应商(Qwen / GPT / 用户自填的兼容端点)
    // 外部供应商走同一个 OPENAI_COMPAT 通道,通过 llmExternalProfile
    // 决定具体 base URL / model / api key。
    val llmProvider: AiProviderMode = AiProviderMode.HOME,
    val llmExternalProfile: ExternalLlmProfile = ExternalLlmProfile.QWEN,
    // 各 profile 独立的凭据槽:
    //   QWEN   Qwen 端点。
    //   GPT    GPT 端点。
    //   CUSTOM 用户自填任意 OpenAI 兼容端点。
    // 出厂默认值取自 PackagedAIConfig。
    val llmQwenBaseUrl: String = PackagedAIConfig.qwenLlmUrl,
    val llmQwenModel: String = PackagedAIConfig.qwenLlmModel,
    val llmQwenApiKey: String = PackagedAIConfig.qwenLlmApiKey,
    val llmGptBaseUrl: String = PackagedAIConfig.gptLlmUrl,
    val llmGptModel: String = PackagedAIConfig.gptLlmModel,
    val llmGptApiKey: String = PackagedAIConfig.gptLlmApiKey,
    val llmExtBaseUrl: String = "",
    val llmExtModel: String = "",
    val llmExtApiKey: String = "",
    val imageProvider: AiProviderMode = AiProviderMode.HOME,
    val imageExtBaseUrl: String = PackagedAIConfig.imageUrl,
    val imageExtModel: String = PackagedAIConfig.imageModel,
    val imageExtApiKey: String = PackagedAIConfig.imageApiKey,
    val analysisMaxChars: Int = 30_000,
) {
    /**
     * Clamps the saved limit into ANALYSIS_MIN_CHARS..ANALYSIS_MAX_CHARS, so 1,000 becomes 2,000,
     * 800,000 becomes 500,000 and the default 30,000 is unchanged.
     */
    fun normalizedAnalysisMaxChars(): Int =
        analysisMaxChars.coerceIn(ANALYSIS_MIN_CHARS, ANALYSIS_MAX_CHARS)

    /** 当前 LLM 走外部(任何 OpenAI 兼容供应商) */
    fun llmIsExternal(): Boolean = llmProvider == AiProviderMode.OPENAI_COMPAT

    /**
     * Mirrors llmIsExternal for the image provider and looks only at imageProvider, not at any
     * image URL or key.
     */
    fun imageIsExternal(): Boolean = imageProvider == AiProviderMode.OPENAI_COMPAT

    /** 根据当前选中的外部 profile 拿到有效凭据 */
    fun selectedExternalLlmBaseUrl(): String = when (llmExternalProfile) {
        ExternalLlmProfile.QWEN -> llmQwenBaseUrl
        ExternalLlmProfile.GPT -> llmGptBaseUrl
        // The CUSTOM slots default to blank, so picking CUSTOM without filling them in yields a
        // blank URL.
        ExternalLlmProfile.CUSTOM -> llmExtBaseUrl
    }

    fun selectedExternalLlmModel(): String = when (llmExternalProfile) {
        ExternalLlmProfile.QWEN -> llmQwenModel
        ExternalLlmProfile.GPT -> llmGptModel
        ExternalLlmProfile.CUSTOM -> llmExtModel
    }

    /**
     * All three selectors switch on the same llmExternalProfile, so URL, model and key always come
     * from one slot.
     */
    fun selectedExternalLlmApiKey(): String = when (llmExternalProfile) {
        ExternalLlmProfile.QWEN -> llmQwenApiKey
        ExternalLlmProfile.GPT -> llmGptApiKey
        ExternalLlmProfile.CUSTOM -> llmExtApiKey
    }

    /** 真正发请求时用的 base URL —— 选 HOME 时走自建服务, 选 OPENAI_COMPAT 时按 profile */
    fun effectiveLlmBaseUrl(): String =
        if (llmIsExternal()) selectedExternalLlmBaseUrl() else llmBaseUrl

    fun effectiveLlmModel(): String =
        if (llmIsExternal()) selectedExternalLlmModel() else llmModel

    /**
     * In HOME mode a blank llmApiKey falls back to token; the external slots get no such fallback.
     */
    fun effectiveLlmApiKey(): String =
        if (llmIsExternal()) selectedExternalLlmApiKey() else llmApiKey.ifBlank { token }

    companion object {
        /**
         * Lower and upper bounds used by normalizedAnalysisMaxChars.
         */
        const val ANALYSIS_MIN_CHARS = 2_000
        const val ANALYSIS_MAX_CHARS = 500_000
    }
}
