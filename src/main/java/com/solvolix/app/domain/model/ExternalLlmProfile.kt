package com.solvolix.app.domain.model

/** 外部 LLM 提供商 profile。 */
enum class ExternalLlmProfile {
    QWEN,        // 阿里云 Qwen
    GPT,         // OpenAI GPT
    CUSTOM;      // 用户自定义

    /**
     * Matching is exact and case-sensitive, so "gpt" also yields QWEN.
     */
    companion object {
        /** 无法识别的值回退为 QWEN。 */
        fun fromString(value: String?): ExternalLlmProfile =
            runCatching { valueOf(value ?: "") }.getOrDefault(QWEN)
    }
}
