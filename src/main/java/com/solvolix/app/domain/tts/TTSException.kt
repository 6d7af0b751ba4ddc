package com.solvolix.app.domain.tts

/**
 * TTS 专用异常类型
 */
sealed class TTSException(message: String, cause: Throwable? = null) : Exception(message, cause) {

    /**
     * 认证失败异常
     */
    class AuthenticationException(apiKey: String) :
        TTSException("API 认证失败，请检查 API 密钥是否正确")

    /**
     * 请求过于频繁异常
     */
    class RateLimitException : TTSException("请求过于频繁，请稍后重试")

    /**
     * 服务器错误异常
     */
    class ServerErrorException(code: Int, message: String) :
        TTSException("服务器错误 ($code): $message")

    /**
     * 请求超时异常
     */
    class RequestTimeoutException : TTSException("请求超时，请稍后重试")

    /**
     * 文本无效异常
     */
    class InvalidTextException(reason: String) : TTSException("文本无效: $reason")

    /**
     * 配置无效异常
     */
    class InvalidConfigException(reason: String) : TTSException("配置无效: $reason")

    /**
     * 网络不可用异常
     */
    class NetworkUnavailableException : TTSException("网络不可用，请检查网络连接")

    /**
     * WebSocket 连接错误
     */
    class WebSocketException(message: String, cause: Throwable? = null) :
        TTSException("WebSocket 连接错误: $message", cause)

    /**
     * 服务拒绝连接错误
     */
    class ServiceRejectedException(reason: String) :
        TTSException("服务拒绝连接: $reason")

    /**
     * 音频处理错误
     */
    class AudioProcessingException(cause: Throwable) :
        TTSException("音频处理失败", cause)
}
