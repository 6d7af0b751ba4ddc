/*
 * Holds a fixed catalogue of Google TTS Mandarin voices and answers category, id and default
 * lookups by scanning ALL_VOICES. WaveNet entries are filed under AUDIOBOOK and Standard entries
 * under NEWS, so getCategories returns just those two. That category list is written by hand and
 * does not follow changes to the entries.
 */
package com.solvolix.app.domain.tts

/**
 * Google TTS 音色库
 */
object GoogleTTSVoices {

    /**
     * 中文音色库
     */
    val ALL_VOICES = listOf(
        // ==================== 中文 (普通话) ====================

        // WaveNet 音色 - 有声书分类
        TTSVoice(
            "cmn-CN-Wavenet-D",
            "普通话女声A (WaveNet)",
            "神经网络女声，音质最佳（推荐）",
            VoiceCategory.AUDIOBOOK
        ),
        TTSVoice(
            "cmn-CN-Wavenet-A",
            "普通话女声B (WaveNet)",
            "神经网络女声",
            VoiceCategory.AUDIOBOOK
        ),
        TTSVoice(
            "cmn-CN-Wavenet-B",
            "普通话男声A (WaveNet)",
            "神经网络男声（推荐）",
            VoiceCategory.AUDIOBOOK
        ),
        TTSVoice(
            "cmn-CN-Wavenet-C",
            "普通话男声B (WaveNet)",
            "神经网络男声",
            VoiceCategory.AUDIOBOOK
        ),

        // 标准音色
        TTSVoice(
            "cmn-CN-Standard-D",
            "普通话女声A (标准)",
            "标准合成女声",
            VoiceCategory.NEWS
        ),
        TTSVoice(
            "cmn-CN-Standard-A",
            "普通话女声B (标准)",
            "标准合成女声",
            VoiceCategory.NEWS
        ),
        TTSVoice(
            "cmn-CN-Standard-B",
            "普通话男声A (标准)",
            "标准合成男声",
            VoiceCategory.NEWS
        ),
        TTSVoice(
            "cmn-CN-Standard-C",
            "普通话男声B (标准)",
            "标准合成男声",
            VoiceCategory.NEWS
        )
    )

    /**
     * 根据分类获取音色
     */
    fun getVoicesByCategory(category: VoiceCategory): List<TTSVoice> {
        // Returns matches in list order. A category that no entry uses, such as SOCIAL, gives an
        // empty list.
        return ALL_VOICES.filter { it.category == category }
    }

    /**
     * 根据ID获取音色
     */
    fun getVoiceById(id: String): TTSVoice? {
        // Matches the full id exactly, as with cmn-CN-Standard-B, or returns null when the id is
        // absent.
        return ALL_VOICES.find { it.id == id }
    }

    /**
     * 获取默认音色（WaveNet女声D - 有声书推荐）
     */
    fun getDefaultVoice(): TTSVoice {
        // Throws NoSuchElementException if cmn-CN-Wavenet-D is removed or renamed in ALL_VOICES.
        return ALL_VOICES.first { it.id == "cmn-CN-Wavenet-D" }
    }

    /**
     * 获取所有分类
     */
    fun getCategories(): List<VoiceCategory> = listOf(
        VoiceCategory.AUDIOBOOK,
        VoiceCategory.NEWS
    )
}
