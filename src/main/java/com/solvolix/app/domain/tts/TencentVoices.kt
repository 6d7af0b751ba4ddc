/*
 * Holds a fixed list of voices keyed by numeric-string ids and answers category filtering, id
 * lookup and default queries against it.
 */
package com.solvolix.app.domain.tts

object TencentVoices {

    /**
     * filter and find keep list order, so entry order here is the display order within each
     * category.
     */
    val ALL_VOICES = listOf(
        TTSVoice("501002", "智菊", "阅读女声（大模型，推荐）", VoiceCategory.AUDIOBOOK),
        TTSVoice("501000", "智斌", "阅读男声（大模型）", VoiceCategory.AUDIOBOOK),
        TTSVoice("601013", "爱小伊", "阅读女声（大模型）", VoiceCategory.AUDIOBOOK),

        TTSVoice("101011", "智燕", "新闻女声", VoiceCategory.NEWS),
        TTSVoice("101013", "智辉", "新闻男声", VoiceCategory.NEWS),

        TTSVoice("601009", "爱小芊", "聊天女声", VoiceCategory.SOCIAL),
        TTSVoice("601008", "爱小豪", "聊天男声", VoiceCategory.SOCIAL),
        TTSVoice("101001", "智瑜", "情感女声", VoiceCategory.SOCIAL),

        TTSVoice("101016", "智甜", "女童声", VoiceCategory.CHILD),

        TTSVoice("101019", "智彤", "粤语女声", VoiceCategory.DIALECT),

        TTSVoice("501008", "WeJames", "英文男声", VoiceCategory.OVERSEAS),
        TTSVoice("501009", "WeWinny", "英文女声", VoiceCategory.OVERSEAS),
    )

    fun getVoicesByCategory(category: VoiceCategory): List<TTSVoice> {
        return ALL_VOICES.filter { it.category == category }
    }

    fun getVoiceById(id: String): TTSVoice? {
        return ALL_VOICES.find { it.id == id }
    }

    /**
     * first throws NoSuchElementException if the "501002" entry is removed or renamed. That id
     * must also match getDefaultVoiceForProvider.
     */
    fun getDefaultVoice(): TTSVoice {
        return ALL_VOICES.first { it.id == "501002" }
    }

    /**
     * Maintained by hand: VOICE_ASSISTANT and CUSTOMER_SERVICE are left out because no entry uses
     * them. A voice in any new category needs that category added here as well.
     */
    fun getCategories(): List<VoiceCategory> {
        return listOf(
            VoiceCategory.AUDIOBOOK,
            VoiceCategory.NEWS,
            VoiceCategory.SOCIAL,
            VoiceCategory.CHILD,
            VoiceCategory.DIALECT,
            VoiceCategory.OVERSEAS,
        )
    }
}
