package com.solvolix.app.domain.model

/**
 * Packaged AI API endpoints and models. API keys are left empty.
 */
object PackagedAIConfig {

    // === DashScope (Qwen) ===
    val qwenLlmUrl get() = "https://dashscope.aliyuncs.com/compatible-mode/v1"
    val qwenLlmModel get() = "qwen-flash"
    val qwenLlmApiKey: String
        get() = ""

    // === GPT LLM channel ===
    val gptLlmUrl get() = "https://api.maolaoapi.cc/v1"
    /**
     * The GPT LLM and image channels share one base URL but have separate model and key getters.
     */
    val gptLlmModel get() = "gpt-5.6-luna"
    val gptLlmApiKey: String
        get() = ""

    // === GPT Image channel ===
    val imageUrl get() = "https://api.maolaoapi.cc/v1"
    val imageModel get() = "gpt-image-2"
    val imageApiKey: String
        get() = ""

    // === DashScope key ===
    val dashScopeApiKey: String
        get() = ""

    // === extLlm slot — defaults to DashScope qwen-flash ===
    val extLlmUrl get() = qwenLlmUrl
    /**
     * These delegate to the qwen getters, so changing qwen values also changes this slot.
     */
    val extLlmModel get() = qwenLlmModel
    val extLlmApiKey get() = qwenLlmApiKey
}
