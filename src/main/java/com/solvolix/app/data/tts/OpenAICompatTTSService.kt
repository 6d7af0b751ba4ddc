/*
 * Speech is synthesized by POSTing JSON to an OpenAI-style speech endpoint at a user-configured
 * address, and the audio bytes come back wrapped in a Result. synthesize checks the network,
 * validates the text and normalizes the base URL. requestAudio then asks for mp3 and, if the
 * server answers 400, retries once in wav, with both attempts inside one 180-second coroutine
 * timeout. Each request goes through executeRequest, which turns OkHttp's async callback into a
 * cancellable suspension. Failures become TTSException subtypes, either through mapHttpError for
 * HTTP status codes or through the exception mapping in synthesize.
 */
package com.solvolix.app.data.tts

import android.content.Context
import com.solvolix.app.domain.tts.TTSConfig
import com.solvolix.app.domain.tts.TTSException
import com.solvolix.app.domain.tts.TTSService
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * 外部 TTS 服务，兼容 OpenAI `/v1/audio/speech` 接口。
 *
 * API Key 可选，地址必须用户自行配置。
 */
@Singleton
class OpenAICompatTTSService @Inject constructor(
    @ApplicationContext private val context: Context,
    private val httpClient: OkHttpClient
) : TTSService {

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Built from the injected client, so it keeps that client's other settings. It forces HTTP/1.1
     * and a pool that keeps zero idle connections, so each call opens a fresh connection. The
     * 195-second call timeout sits above the 180-second read and coroutine timeouts.
     */
    private val client = httpClient.newBuilder()
        .protocols(listOf(Protocol.HTTP_1_1))
        .connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
        .readTimeout(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .callTimeout(195, TimeUnit.SECONDS)
        .connectTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    override suspend fun synthesize(
        text: String,
        config: TTSConfig
    ): Result<ByteArray> = withContext(Dispatchers.IO) {
        // Every exception from the checks and the request is collected here so the fold below can
        // turn it into a TTSException; an empty byte array also counts as a failure even though
        // the request itself succeeded.
        runCatching {
            if (!isNetworkAvailable(context)) {
                throw TTSException.NetworkUnavailableException()
            }
            validateText(text)
            // The network and text checks run before resolveBaseUrl, so a bad address is only
            // reported once the text is valid.
            requestAudio(resolveBaseUrl(config), text, config)
        }.fold(
            onSuccess = { audio ->
                if (audio.isEmpty()) {
                    Result.failure(TTSException.AudioProcessingException(Exception("未接收到音频数据")))
                } else {
                    Result.success(audio)
                }
            },
            onFailure = { ex ->
                if (ex !is Exception) throw ex
                Result.failure(
                    when (ex) {
                        is TTSException -> ex
                        is TimeoutCancellationException ->
                            TTSException.RequestTimeoutException()
                        is IllegalArgumentException ->
                            TTSException.InvalidConfigException(ex.message ?: "服务地址无效")
                        is ConnectException ->
                            TTSException.ServerErrorException(0, "连接被拒绝，请检查外部 TTS 地址是否正确")
                        is SocketTimeoutException ->
                            TTSException.RequestTimeoutException()
                        is UnknownHostException ->
                            TTSException.ServerErrorException(0, "无法解析域名，请检查地址是否输入正确")
                        else ->
                            TTSException.ServerErrorException(
                                0,
                                "${ex.javaClass.simpleName}: ${ex.message ?: "服务调用失败"}"
                            )
                    }
                )
            }
        )
    }

    override fun isAvailable(): Boolean = isNetworkAvailable(context)

    private suspend fun requestAudio(
        baseUrl: String,
        text: String,
        config: TTSConfig
    ): ByteArray = withTimeout(REQUEST_TIMEOUT_MILLIS) {
        // Both attempts share the single withTimeout budget, so a slow mp3 attempt shortens the
        // time left for the wav retry.
        requestAudioOnce(baseUrl, text, config, PREFERRED_FORMAT)
            ?: requestAudioOnce(baseUrl, text, config, "wav")
            ?: throw TTSException.AudioProcessingException(Exception("音频下载失败"))
    }

    private suspend fun requestAudioOnce(
        baseUrl: String,
        text: String,
        config: TTSConfig,
        responseFormat: String
    ): ByteArray? {
        // A blank model or voice falls back to tts-1 and alloy; speed is sent only when it differs
        // from 1.0, which leaves the server default in place otherwise.
        val payload = JSONObject().apply {
            put("model", config.extModel.ifBlank { "tts-1" })
            put("input", text)
            put("voice", config.extVoice.ifBlank { "alloy" })
            put("response_format", responseFormat)
            if (config.speed != 1.0f) {
                put("speed", config.speed.toDouble())
            }
        }

        // resolveBaseUrl always returns a base ending in "/v1/", so appending CALL_PATH turns
        // host/v1/ into host/v1/audio/speech.
        val requestBuilder = Request.Builder()
            .url("$baseUrl$CALL_PATH")
            .post(payload.toString().toRequestBody(jsonMediaType))

        if (config.apiKey.isNotBlank()) {
            requestBuilder.addHeader("Authorization", "Bearer ${config.apiKey.trim()}")
        }

        // use closes the response on every path, including the early null return and thrown
        // errors. A 400 for a non-wav format returns null, which tells the caller to retry in wav;
        // a 400 for wav falls through to mapHttpError.
        executeRequest(requestBuilder.build()).use { response ->
            if (response.code == 400 && responseFormat != "wav") return null
            if (!response.isSuccessful) {
                throw mapHttpError(response.code, response.message)
            }
            return response.body?.bytes()
                ?: throw TTSException.AudioProcessingException(Exception("音频下载失败"))
        }
    }

    /** 以可取消的协程方式异步执行请求，协程取消时同时取消调用。 */
    private suspend fun executeRequest(request: Request): Response =
        suspendCancellableCoroutine { continuation ->
            val call = client.newCall(request)
            // Cancelling the coroutine, including cancellation by withTimeout, also cancels the
            // OkHttp call.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                // IO failures such as ConnectException, UnknownHostException or
                // SocketTimeoutException pass through unchanged and are mapped to user messages in
                // synthesize.
                override fun onFailure(call: Call, e: IOException) {
                    continuation.resumeWithException(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    // Non-2xx responses also arrive here; their status is checked in
                    // requestAudioOnce.
                    continuation.resume(response)
                }
            })
        }

    /** 根据用户配置的 baseUrl 动态拼接 OpenAI 兼容端点。 */
    private fun resolveBaseUrl(config: TTSConfig): String {
        val cleaned = config.extBaseUrl.trim()
        // An address without an http or https scheme, including an empty one, throws
        // IllegalArgumentException here, and synthesize maps it to InvalidConfigException carrying
        // this message.
        require(cleaned.startsWith("http://") || cleaned.startsWith("https://")) {
            "请先在设置中填写外部 TTS 服务地址"
        }
        val active = cleaned.trimEnd('/')
        // For example, host/v1/ trims to host/v1 and is kept as is, while host becomes host/v1;
        // the slash added on return lets CALL_PATH be appended directly.
        val withV1 = if (active.endsWith("/v1")) active else "$active/v1"
        return "$withV1/"
    }

    private fun validateText(text: String) {
        when {
            text.isBlank() ->
                throw TTSException.InvalidTextException("文本不能为空")

            // Length counts UTF-16 chars, so 4096 passes and 4097 is rejected.
            text.length > MAX_TEXT_LENGTH ->
                throw TTSException.InvalidTextException(
                    "文本过长（${text.length} 字符），最大支持 $MAX_TEXT_LENGTH 字符"
                )
        }
    }

    private fun mapHttpError(code: Int, message: String?): TTSException {
        return when (code) {
            // 401 and 403 both mean an auth failure. 404 hints that the full path was entered
            // instead of the base, and any other code carries the HTTP reason phrase.
            401, 403 -> TTSException.AuthenticationException("外部 TTS 鉴权失败，请检查 API Key")
            408 -> TTSException.RequestTimeoutException()
            429 -> TTSException.RateLimitException()
            404 -> TTSException.ServerErrorException(
                code,
                "404: 请确认地址正确（只需填 baseUrl，自动补 /v1/audio/speech）"
            )
            else -> TTSException.ServerErrorException(
                code,
                "服务异常: $message"
            )
        }
    }

    companion object {
        private const val CALL_PATH = "audio/speech"
        private const val PREFERRED_FORMAT = "mp3"
        private const val MAX_TEXT_LENGTH = 4096
        /**
         * This and REQUEST_TIMEOUT_MILLIS are the same 180 seconds, used for OkHttp's read timeout
         * and the coroutine timeout respectively.
         */
        private const val REQUEST_TIMEOUT_SECONDS = 180L
        private const val REQUEST_TIMEOUT_MILLIS = 180_000L
    }
}
