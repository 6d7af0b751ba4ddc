/*
 * Holds text-to-speech settings with defaults; the chosen provider decides which fields isValid
 * checks, and toString prints only a subset of fields.
 */
package com.solvolix.app.domain.tts

import com.solvolix.app.domain.model.PackagedAIConfig

data class TTSConfig(
    val provider: TTSProvider = TTSProvider.FASTER_QWEN,
    val apiKey: String = PackagedAIConfig.dashScopeApiKey,
    val speed: Float = 1.0f,
    val voice: String = "default",
    val volume: Float = 1.0f,
    val qwenServiceUrl: String = "http://tts-server.example:18786",
    val perCharacterNarration: Boolean = false,
    val narratorVoice: String = "",
    val narratorSeed: Int = 770000,
    val seed: Int = 0,
    // OPENAI_COMPAT 三字段
    val extBaseUrl: String = "",
    val extModel: String = "",
    val extVoice: String = ""
) {
    fun isValid(): Boolean {
        // Only providers outside these four require a non-blank apiKey.
        val needsKey = provider != TTSProvider.EDGE_TTS &&
            provider != TTSProvider.FASTER_QWEN &&
            provider != TTSProvider.MAC_TTS &&
            provider != TTSProvider.OPENAI_COMPAT
        if (needsKey && apiKey.isBlank()) return false
        if (provider == TTSProvider.FASTER_QWEN) {
            val url = qwenServiceUrl.trim()
            if (url.isNotBlank() && !url.startsWith("http://") && !url.startsWith("https://")) return false
        }
        if (provider == TTSProvider.OPENAI_COMPAT) {
            val url = extBaseUrl.trim()
            // For OPENAI_COMPAT the base URL is required: a blank value fails because it cannot
            // match either scheme prefix.
            if (!url.startsWith("http://") && !url.startsWith("https://")) return false
        }
        // Both bounds are inclusive: speed 0.5 and 2.0 pass while 2.1 fails, and volume must lie
        // between 0 and 1.
        if (speed < 0.5f || speed > 2.0f) return false
        if (volume < 0f || volume > 1f) return false
        return true
    }

    // 屏蔽 apiKey/qwenServiceUrl 具体内容，防止日志泄露敏感信息
    override fun toString(): String {
        val maskedKey = if (apiKey.isBlank()) "<empty>" else "***"
        val maskedUrl = if (qwenServiceUrl.isBlank()) "<default>" else "***"
        return "TTSConfig(provider=$provider, voice='$voice', speed=$speed, volume=$volume, apiKey='$maskedKey', qwenServiceUrl='$maskedUrl')"
    }
}
