package com.solvolix.app.domain.tts

/**
 * TTS 提供商枚举
 */
enum class TTSProvider {
    /**
     * Declaration order sets each ordinal, so reordering changes ordinal and compareTo results.
     */
    EDGE_TTS,           // Microsoft Edge TTS
    AZURE,              // Azure
    GOOGLE,             // Google TTS
    VOLCENGINE,         // 火山引擎 TTS
    TENCENT,            // 腾讯云 TTS
    FASTER_QWEN,        // Faster Qwen TTS
    MAC_TTS,            // 自建服务 TTS
    OPENAI_COMPAT,      // OpenAI 兼容格式
    DASHSCOPE_QWEN      // 阿里云百炼 Qwen TTS
}
