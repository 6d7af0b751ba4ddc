/*
 * Lists the voices offered for the Faster Qwen engine, mixing short preset keys with free-text
 * English descriptions used directly as ids; lookups scan ALL_VOICES in order.
 */
package com.solvolix.app.domain.tts

object FasterQwenVoices {

    val ALL_VOICES = listOf(
        TTSVoice(
            "default",
            "默认女声 (Default)",
            "默认的预设参考音频音色",
            VoiceCategory.AUDIOBOOK
        ),
        TTSVoice(
            "uncle",
            "温暖大叔 (Uncle)",
            "预设的温暖大叔男声",
            VoiceCategory.AUDIOBOOK
        ),
        TTSVoice(
            "sweet_girl",
            "甜美女孩 (Sweet Girl)",
            "预设的甜美女孩女声",
            VoiceCategory.SOCIAL
        ),
        TTSVoice(
            "A passionate and energetic young male announcer.",
            "VoiceDesign 激情男声",
            "动态生成的激情播音男声（仅 VoiceDesign 模型有效）",
            VoiceCategory.NEWS
        ),
        TTSVoice(
            "Warm, confident narrator with slight British accent",
            "VoiceDesign 英音男声",
            "动态生成的自信英国口音男声（仅 VoiceDesign 模型有效）",
            VoiceCategory.AUDIOBOOK
        )
    )

    /**
     * The default is whatever entry comes first, currently the id default, so reordering the list
     * changes it. It cannot throw while the list is non-empty.
     */
    fun getDefaultVoice(): TTSVoice = ALL_VOICES.first()

    fun getVoiceById(id: String): TTSVoice? {
        return ALL_VOICES.find { it.id == id }
    }

    /**
     * Derived from the entries in first-seen order, which gives AUDIOBOOK, SOCIAL, NEWS for the
     * list above.
     */
    fun getCategories(): List<VoiceCategory> = ALL_VOICES.map { it.category }.distinct()

    fun getVoicesByCategory(category: VoiceCategory): List<TTSVoice> {
        return ALL_VOICES.filter { it.category == category }
    }
}
