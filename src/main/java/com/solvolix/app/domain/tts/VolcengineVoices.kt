/*
 * Holds a fixed list of voices keyed by string ids and answers category filtering, id lookup and
 * default queries against it.
 */
package com.solvolix.app.domain.tts

object VolcengineVoices {

    /**
     * Ids are unique, so find in getVoiceById returns exactly one entry. Order within a category
     * is the order that filter returns.
     */
    val ALL_VOICES = listOf(
        TTSVoice("zh_female_qingxin", "清新女声", "通用清晰女声（推荐）", VoiceCategory.AUDIOBOOK),
        TTSVoice("zh_female_zhixing", "知性女声", "自然稳重的知性女声", VoiceCategory.AUDIOBOOK),
        TTSVoice("zh_male_chunhou", "醇厚男声", "沉稳醇厚男声", VoiceCategory.AUDIOBOOK),
        TTSVoice("zh_male_qinqie", "亲切男声", "日常陪伴男声", VoiceCategory.SOCIAL),
        TTSVoice("zh_female_qiaopi", "俏皮女声", "活泼俏皮女声", VoiceCategory.SOCIAL),
        TTSVoice("zh_female_tianmei", "甜美女声", "轻快甜美女声", VoiceCategory.SOCIAL),
        TTSVoice("zh_female_zhubo", "女主播", "新闻播报女声", VoiceCategory.NEWS),
        TTSVoice("zh_male_zhubo", "男主播", "新闻播报男声", VoiceCategory.NEWS),
        TTSVoice("zh_female_story", "故事姐姐", "适合故事和陪伴场景", VoiceCategory.CHILD),
        TTSVoice("zh_female_sichuan", "四川女声", "带地方口音特色", VoiceCategory.DIALECT),
    )

    fun getVoicesByCategory(category: VoiceCategory): List<TTSVoice> {
        return ALL_VOICES.filter { it.category == category }
    }

    fun getVoiceById(id: String): TTSVoice? {
        return ALL_VOICES.find { it.id == id }
    }

    /**
     * first throws if "zh_female_qingxin" is missing from ALL_VOICES. That id must stay in step
     * with getDefaultVoiceForProvider.
     */
    fun getDefaultVoice(): TTSVoice {
        return ALL_VOICES.first { it.id == "zh_female_qingxin" }
    }

    /**
     * Listed by hand rather than derived from ALL_VOICES. It leaves out OVERSEAS, VOICE_ASSISTANT
     * and CUSTOMER_SERVICE, none of which has a voice here.
     */
    fun getCategories(): List<VoiceCategory> {
        return listOf(
            VoiceCategory.AUDIOBOOK,
            VoiceCategory.NEWS,
            VoiceCategory.SOCIAL,
            VoiceCategory.CHILD,
            VoiceCategory.DIALECT,
        )
    }
}
