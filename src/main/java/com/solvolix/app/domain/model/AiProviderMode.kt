package com.solvolix.app.domain.model

/** AI 服务来源:自建服务或外部 OpenAI 兼容供应商。 */
enum class AiProviderMode {
    HOME,           // 自建服务
    OPENAI_COMPAT;  // 外部 OpenAI 兼容供应商

    companion object {
        /** 缺失或无法识别的值回退为 HOME。 */
        fun fromString(value: String?): AiProviderMode =
            runCatching { valueOf(value ?: "") }.getOrDefault(HOME)
    }
}
