/*
 * Lists voices whose ids are Chinese instruction sentences describing the wanted voice, with
 * lookups that scan ALL_VOICES in order.
 */
package com.solvolix.app.domain.tts

object MacTTSVoices {

    /**
     * Holds the same text as the first entry's id, which getDefaultVoice returns; the two agree
     * only while that entry stays first and unchanged.
     */
    const val DEFAULT_INSTRUCT = "沉稳清晰的中文旁白男声，语速适中"

    val ALL_VOICES = listOf(
        TTSVoice(
            "沉稳清晰的中文旁白男声，语速适中",
            "旁白男声",
            "沉稳清晰，适合长文本朗读（推荐）",
            VoiceCategory.AUDIOBOOK
        ),
        TTSVoice(
            "温柔知性的中年女声，语速舒缓",
            "知性女声",
            "温柔舒缓，适合小说叙事",
            VoiceCategory.AUDIOBOOK
        ),
        TTSVoice(
            "低沉沉稳的中年男声",
            "沉稳男声",
            "低沉醇厚的中年男声",
            VoiceCategory.AUDIOBOOK
        ),
        TTSVoice(
            "专业干练的新闻女主播声音",
            "新闻女声",
            "干练清晰，适合新闻播报",
            VoiceCategory.NEWS
        ),
        TTSVoice(
            "活泼明快的年轻女声",
            "活泼女声",
            "明快有活力，适合陪伴场景",
            VoiceCategory.SOCIAL
        )
    )

    fun getDefaultVoice(): TTSVoice = ALL_VOICES.first()

    fun getVoiceById(id: String): TTSVoice? {
        return ALL_VOICES.find { it.id == id }
    }

    /**
     * Uses first-seen order over the entries, which gives AUDIOBOOK, NEWS, SOCIAL.
     */
    fun getCategories(): List<VoiceCategory> = ALL_VOICES.map { it.category }.distinct()

    fun getVoicesByCategory(category: VoiceCategory): List<TTSVoice> {
        return ALL_VOICES.filter { it.category == category }
    }
}
