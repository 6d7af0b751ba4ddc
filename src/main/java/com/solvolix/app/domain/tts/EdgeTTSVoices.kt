/*
 * Holds a fixed catalogue of Edge TTS voices and answers lookups over it. Every lookup scans
 * ALL_VOICES in order, so callers receive voices in list order. Each entry is built by position:
 * the first argument is the id the lookups match, and the last is its VoiceCategory. getCategories
 * is written by hand rather than derived from the entries, so giving a voice a new category also
 * needs a matching change there.
 */
package com.solvolix.app.domain.tts

/**
 * Edge TTS 音色库
 */
object EdgeTTSVoices {

    /**
     * 中文音色库
     */
    val ALL_VOICES = listOf(
        // ==================== 有声书音色 ====================
        TTSVoice(
            "zh-CN-XiaoxiaoNeural",
            "晓晓",
            "温暖知性的女声（推荐）",
            VoiceCategory.AUDIOBOOK
        ),
        TTSVoice(
            "zh-CN-YunzeNeural",
            "云泽",
            "浑厚磁性的男声（推荐）",
            VoiceCategory.AUDIOBOOK
        ),
        TTSVoice(
            "zh-CN-YunxiNeural",
            "云希",
            "阳光清朗的男声",
            VoiceCategory.AUDIOBOOK
        ),
        TTSVoice(
            "zh-CN-XiaohanNeural",
            "晓涵",
            "沉稳成熟的女声",
            VoiceCategory.AUDIOBOOK
        ),
        TTSVoice(
            "zh-CN-XiaomoNeural",
            "晓墨",
            "舒缓温柔的女声",
            VoiceCategory.AUDIOBOOK
        ),
        TTSVoice(
            "zh-CN-XiaoqiuNeural",
            "晓秋",
            "典雅成熟的女声",
            VoiceCategory.AUDIOBOOK
        ),

        // ==================== 新闻/资讯 ====================
        TTSVoice(
            "zh-CN-YunyangNeural",
            "云扬",
            "专业新闻男声",
            VoiceCategory.NEWS
        ),
        TTSVoice(
            "zh-CN-XiaoruiNeural",
            "晓睿",
            "沉稳成熟的老年女声",
            VoiceCategory.NEWS
        ),

        // ==================== 聊天/社交 ====================
        TTSVoice(
            "zh-CN-XiaoxuanNeural",
            "晓萱",
            "活泼可爱的女声",
            VoiceCategory.SOCIAL
        ),
        TTSVoice(
            "zh-CN-XiaoyanNeural",
            "晓颜",
            "清新自然的女声",
            VoiceCategory.SOCIAL
        ),
        TTSVoice(
            "zh-CN-XiaoyiNeural",
            "晓伊",
            "活泼热情的女声",
            VoiceCategory.SOCIAL
        ),
        TTSVoice(
            "zh-CN-YunfengNeural",
            "云枫",
            "激昂有力的男声",
            VoiceCategory.SOCIAL
        ),
        TTSVoice(
            "zh-CN-YunhaoNeural",
            "云皓",
            "活力运动男声",
            VoiceCategory.SOCIAL
        ),
        TTSVoice(
            "zh-CN-YunxiaNeural",
            "云夏",
            "自然清爽的男声",
            VoiceCategory.SOCIAL
        ),

        // ==================== 方言/区域 ====================
        // 粤语（香港）
        TTSVoice(
            "zh-HK-HiuMaanNeural",
            "曉曼",
            "粤语女声（香港）",
            VoiceCategory.DIALECT
        ),
        TTSVoice(
            "zh-HK-WanLungNeural",
            "雲龍",
            "粤语男声（香港）",
            VoiceCategory.DIALECT
        ),
        // 台湾
        TTSVoice(
            "zh-TW-HsiaoChenNeural",
            "曉臻",
            "台湾普通话女声",
            VoiceCategory.DIALECT
        ),
        TTSVoice(
            "zh-TW-YunJheNeural",
            "雲哲",
            "台湾普通话男声",
            VoiceCategory.DIALECT
        )
    )

    /**
     * 根据分类获取音色
     */
    fun getVoicesByCategory(category: VoiceCategory): List<TTSVoice> {
        // Keeps ALL_VOICES order, and a category with no voices gives an empty list. For example,
        // AUDIOBOOK gives the six entries from zh-CN-XiaoxiaoNeural to zh-CN-XiaoqiuNeural.
        return ALL_VOICES.filter { it.category == category }
    }

    /**
     * 根据ID获取音色
     */
    fun getVoiceById(id: String): TTSVoice? {
        // Matches the full id exactly and is case-sensitive, as with zh-HK-HiuMaanNeural. An
        // unknown id returns null instead of falling back to the default.
        return ALL_VOICES.find { it.id == id }
    }

    /**
     * 获取默认音色（晓晓 - 温暖知性女声）
     */
    fun getDefaultVoice(): TTSVoice {
        // first with a predicate throws NoSuchElementException when no entry has this id, so this
        // literal must stay equal to an id in ALL_VOICES.
        return ALL_VOICES.first { it.id == "zh-CN-XiaoxiaoNeural" }
    }

    /**
     * 获取所有分类
     */
    fun getCategories(): List<VoiceCategory> = listOf(
        VoiceCategory.AUDIOBOOK,
        VoiceCategory.NEWS,
        VoiceCategory.SOCIAL,
        VoiceCategory.DIALECT
    )
}
