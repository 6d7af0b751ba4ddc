package com.solvolix.app.domain.tts

/**
 * TTS 服务接口
 */
interface TTSService {
    /**
     * 合成语音
     * @param text 要合成的文本
     * @param config TTS 配置
     * @return 合成结果（音频数据的字节数组）
     */
    suspend fun synthesize(
        text: String,
        config: TTSConfig
    ): Result<ByteArray>

    /**
     * 批量合成语音（默认实现：逐个调用 synthesize）
     * @param requests 合成请求列表
     * @param config TTS 配置（请求中指定的音色和种子会覆盖对应设置）
     * @return 每个请求的合成结果列表
     */
    suspend fun synthesizeBatch(
        requests: List<TTSSynthesisRequest>,
        config: TTSConfig
    ): List<Result<ByteArray>> {
        // Requests run one at a time in list order, and each result sits at the same index as its
        // request.
        return requests.map { request ->
            val voiceConfig = if (request.voice != null) {
                config.copy(voice = request.voice)
            } else {
                config
            }
            // A seed of 0 or below keeps the config's seed; seed 7 replaces it. A null voice
            // likewise keeps the config's voice.
            val effectiveConfig = if (request.seed > 0) {
                voiceConfig.copy(seed = request.seed)
            } else {
                voiceConfig
            }
            synthesize(request.text, effectiveConfig)
        }
    }

    /**
     * 检查服务是否可用
     */
    fun isAvailable(): Boolean
}
