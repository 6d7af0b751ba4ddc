/*
 * Routes each voice query to the voice catalog for the selected TTSProvider, with TTSVoice as the
 * record every catalog returns. Every function is an exhaustive when over the enum with no else
 * branch, so a new provider needs a branch in each one. EDGE_TTS and AZURE share the EdgeTTSVoices
 * catalog. DASHSCOPE_QWEN reuses FasterQwenVoices for listing, categories and the default object,
 * but id lookup returns null for it. OPENAI_COMPAT has no catalog: its lists are empty and its
 * lookup is null, yet its default object still comes from FasterQwenVoices.
 */
package com.solvolix.app.domain.tts

/**
 * 一个可选音色：id 是发给服务的值，name/description 供设置页展示。
 */
data class TTSVoice(
    val id: String,
    val name: String,
    val description: String,
    val category: VoiceCategory
)

/**
 * Returns the bare id string stored when no voice is chosen. For TENCENT ("501002") and VOLCENGINE
 * ("zh_female_qingxin") it equals the id used by that catalog's getDefaultVoice, so the two must
 * be changed together. The MAC_TTS value is a free-text description rather than a short code.
 */
fun getDefaultVoiceForProvider(provider: TTSProvider): String {
    return when (provider) {
        TTSProvider.EDGE_TTS -> "zh-CN-XiaoxiaoNeural"
        TTSProvider.AZURE -> "zh-CN-XiaoxiaoNeural"
        TTSProvider.GOOGLE -> "cmn-CN-Wavenet-D"
        TTSProvider.VOLCENGINE -> "zh_female_qingxin"
        TTSProvider.TENCENT -> "501002"
        TTSProvider.MAC_TTS -> "沉稳清晰的中文旁白男声，语速适中"
        TTSProvider.DASHSCOPE_QWEN -> "default"
        TTSProvider.OPENAI_COMPAT -> "alloy"
        TTSProvider.FASTER_QWEN -> "default"
    }
}

/**
 * Null means no match: either the id is not in that provider's list, or the provider is
 * DASHSCOPE_QWEN or OPENAI_COMPAT, which always give null. For example, "alloy", the OPENAI_COMPAT
 * default above, never resolves to a TTSVoice.
 */
fun getVoiceByIdForProvider(id: String, provider: TTSProvider): TTSVoice? {
    return when (provider) {
        TTSProvider.EDGE_TTS -> EdgeTTSVoices.getVoiceById(id)
        TTSProvider.AZURE -> EdgeTTSVoices.getVoiceById(id)
        TTSProvider.GOOGLE -> GoogleTTSVoices.getVoiceById(id)
        TTSProvider.VOLCENGINE -> VolcengineVoices.getVoiceById(id)
        TTSProvider.TENCENT -> TencentVoices.getVoiceById(id)
        TTSProvider.MAC_TTS -> MacTTSVoices.getVoiceById(id)
        TTSProvider.FASTER_QWEN -> FasterQwenVoices.getVoiceById(id)
        TTSProvider.DASHSCOPE_QWEN -> null
        TTSProvider.OPENAI_COMPAT -> null
    }
}

/**
 * An empty list for OPENAI_COMPAT means a category-based picker has nothing to show for that
 * provider.
 */
fun getVoicesByCategoryForProvider(category: VoiceCategory, provider: TTSProvider): List<TTSVoice> {
    return when (provider) {
        TTSProvider.EDGE_TTS -> EdgeTTSVoices.getVoicesByCategory(category)
        TTSProvider.AZURE -> EdgeTTSVoices.getVoicesByCategory(category)
        TTSProvider.GOOGLE -> GoogleTTSVoices.getVoicesByCategory(category)
        TTSProvider.VOLCENGINE -> VolcengineVoices.getVoicesByCategory(category)
        TTSProvider.TENCENT -> TencentVoices.getVoicesByCategory(category)
        TTSProvider.MAC_TTS -> MacTTSVoices.getVoicesByCategory(category)
        TTSProvider.FASTER_QWEN -> FasterQwenVoices.getVoicesByCategory(category)
        TTSProvider.DASHSCOPE_QWEN -> FasterQwenVoices.getVoicesByCategory(category)
        TTSProvider.OPENAI_COMPAT -> emptyList()
    }
}

/**
 * Never returns null. For OPENAI_COMPAT the object comes from FasterQwenVoices and not from that
 * provider's own ids, so it need not match the string from getDefaultVoiceForProvider.
 */
fun getDefaultVoiceObjForProvider(provider: TTSProvider): TTSVoice {
    return when (provider) {
        TTSProvider.EDGE_TTS -> EdgeTTSVoices.getDefaultVoice()
        TTSProvider.AZURE -> EdgeTTSVoices.getDefaultVoice()
        TTSProvider.GOOGLE -> GoogleTTSVoices.getDefaultVoice()
        TTSProvider.VOLCENGINE -> VolcengineVoices.getDefaultVoice()
        TTSProvider.TENCENT -> TencentVoices.getDefaultVoice()
        TTSProvider.MAC_TTS -> MacTTSVoices.getDefaultVoice()
        TTSProvider.FASTER_QWEN -> FasterQwenVoices.getDefaultVoice()
        TTSProvider.DASHSCOPE_QWEN -> FasterQwenVoices.getDefaultVoice()
        TTSProvider.OPENAI_COMPAT -> FasterQwenVoices.getDefaultVoice()
    }
}

/**
 * Mirrors getVoicesByCategoryForProvider's routing, so both give an empty result for
 * OPENAI_COMPAT.
 */
fun getVoiceCategoriesForProvider(provider: TTSProvider): List<VoiceCategory> {
    return when (provider) {
        TTSProvider.EDGE_TTS -> EdgeTTSVoices.getCategories()
        TTSProvider.AZURE -> EdgeTTSVoices.getCategories()
        TTSProvider.GOOGLE -> GoogleTTSVoices.getCategories()
        TTSProvider.VOLCENGINE -> VolcengineVoices.getCategories()
        TTSProvider.TENCENT -> TencentVoices.getCategories()
        TTSProvider.MAC_TTS -> MacTTSVoices.getCategories()
        TTSProvider.FASTER_QWEN -> FasterQwenVoices.getCategories()
        TTSProvider.DASHSCOPE_QWEN -> FasterQwenVoices.getCategories()
        TTSProvider.OPENAI_COMPAT -> emptyList()
    }
}
