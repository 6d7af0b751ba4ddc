/*
 * Sends text to an HTTP speech-synthesis server as a JSON POST and returns the audio bytes, with
 * every outcome wrapped in a Result. synthesize checks the network, validates the text and config,
 * and resolves the base URL. requestAudio then runs under one overall timeout: it asks for opus
 * first and retries once with wav if the server answers 400. requestAudioOnce builds each request,
 * executeRequest turns OkHttp's callback into a cancellable suspension, and HTTP codes and I/O
 * exceptions are translated into TTSException subtypes.
 */
package com.solvolix.app.data.tts

import android.content.Context
import com.solvolix.app.domain.tts.TTSConfig
import com.solvolix.app.domain.tts.TTSException
import com.solvolix.app.domain.tts.TTSService
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.EOFException
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * faster-qwen-tts 语音合成服务实现
 */
@Singleton
class FasterQwenTTSService @Inject constructor(
    @ApplicationContext private val context: Context,
    httpClient: OkHttpClient
) : TTSService {

    // 只用 HTTP/1.1，并且不保留空闲连接
    private val client: OkHttpClient = httpClient.newBuilder()
        .protocols(listOf(Protocol.HTTP_1_1))
        // 连接池不保留空闲连接：每次新建 TCP
        .connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
        .readTimeout(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .callTimeout(375, TimeUnit.SECONDS)
        .connectTimeout(30, TimeUnit.SECONDS)
        // 连接失败时允许重试
        .retryOnConnectionFailure(true)
        .build()

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * The inner runCatching yields a Result<ByteArray>, and getOrElse unwraps it. Any exception
     * thrown by validation, the request or the response handling therefore ends up as a single
     * Result.failure instead of escaping.
     */
    override suspend fun synthesize(text: String, config: TTSConfig): Result<ByteArray> {
        return withContext(Dispatchers.IO) {
            runCatching {
                if (!isNetworkAvailable(context)) {
                    // This is checked before validation, so an offline device reports a network
                    // failure even for blank text.
                    return@runCatching Result.failure<ByteArray>(TTSException.NetworkUnavailableException())
                }

                validateText(text)
                validateConfig(config)

                // validateConfig has already rejected a non-blank URL without a scheme, so the
                // default only applies when the field is blank. For example, "" resolves to
                // DEFAULT_BASE_URL plus "/".
                val baseUrl = resolveBaseUrl(config)

                // 整段请求包在 withTimeout 里，超时会取消内部协程
                val bytes = requestAudio(baseUrl, text, config)

                // A successful response with a zero-length body counts as a failure, not as empty
                // audio.
                if (bytes.isEmpty()) {
                    Result.failure(TTSException.AudioProcessingException(Exception("未接收到音频数据")))
                } else {
                    Result.success(bytes)
                }
            }.getOrElse { error ->
                // 只处理 Exception，其它 Throwable 继续向上抛
                if (error !is Exception) throw error
                // TTSException is matched first, so validation errors and mapHttpError results
                // pass through unchanged. Code 0 marks failures that never got an HTTP status.
                // IllegalArgumentException covers, for example, a URL that OkHttp's request
                // builder rejects.
                Result.failure(
                    when (error) {
                        is TTSException -> error
                        is TimeoutCancellationException -> TTSException.RequestTimeoutException()
                        is IllegalArgumentException -> TTSException.InvalidConfigException(
                            error.message ?: "服务地址无效"
                        )
                        is EOFException -> TTSException.ServerErrorException(
                            0,
                            "连接被服务端提前关闭(EOF)，常见原因：服务端推理超时、反向代理超时，请检查后端日志"
                        )
                        is ConnectException -> TTSException.ServerErrorException(
                            0,
                            "连接被拒绝，请检查服务地址/IP是否正确，以及电脑防火墙/云服务器安全组是否放行了该端口"
                        )
                        is SocketTimeoutException -> TTSException.RequestTimeoutException()
                        is UnknownHostException -> TTSException.ServerErrorException(
                            0,
                            "无法解析域名/IP，请检查地址是否输入正确"
                        )
                        else -> TTSException.ServerErrorException(
                            0,
                            "${error::class.java.simpleName}: ${error.message ?: "服务调用失败"}"
                        )
                    }
                )
            }
        }
    }

    /**
     * Only reports network reachability. It does not contact the server.
     */
    override fun isAvailable(): Boolean = isNetworkAvailable(context)

    /**
     * 发起语音合成请求，整段包在 withTimeout 里。
     * 流程：
     *   1) 先用 opus
     *   2) 遇到 400 -> 兜底用 wav 再试
     *   3) 仍拿不到音频才抛异常
     */
    private suspend fun requestAudio(
        baseUrl: String,
        text: String,
        config: TTSConfig
    ): ByteArray = withTimeout(REQUEST_TIMEOUT_MILLIS) {
        // 先 opus，遇 400 兜底 wav
        val full = requestAudioOnce(baseUrl, text, config, PREFERRED_FORMAT)
        // A null result means the opus request got a 400. The wav retry shares what is left of the
        // same 360 s withTimeout budget.
        if (full != null) return@withTimeout full

        // wav 兜底
        requestAudioOnce(baseUrl, text, config, "wav")
            ?: throw TTSException.AudioProcessingException(Exception("音频下载失败"))
    }

    /**
     * 用指定 response_format 发一次请求。
     * 非 wav 请求命中 400 时返回 null，让上层去试兜底格式；其它错误直接抛。
     */
    private suspend fun requestAudioOnce(
        baseUrl: String,
        text: String,
        config: TTSConfig,
        format: String
    ): ByteArray? {
        // The seed is sent only when it is positive, so 0 or a negative value leaves the server to
        // choose one.
        val payload = JSONObject().apply {
            put("model", "tts-1")
            put("input", text)
            // voice 留空时用 "default" 占位
            put("voice", config.voice.ifBlank { "default" })
            put("response_format", format)
            put("max_new_tokens", MAX_NEW_TOKENS)
            if (config.seed > 0) {
                put("seed", config.seed)
            }
        }

        val builder = Request.Builder()
            .url(baseUrl.trimEnd('/') + "/" + CALL_PATH)
            .post(payload.toString().toRequestBody(jsonMediaType))

        // A blank key sends no Authorization header at all. A non-blank key is trimmed before use.
        if (config.apiKey.isNotBlank()) {
            builder.addHeader("Authorization", "Bearer ${config.apiKey.trim()}")
        }

        // use closes the response on every branch, including the 400 that returns null, so the
        // connection is released before the wav retry. A 400 on the wav request falls through to
        // mapHttpError.
        return executeRequest(builder.build()).use { response ->
            when {
                // 400 + 请求的不是 wav，返回 null 让上层切兜底格式
                response.code == 400 && format != "wav" -> null
                // bytes() reads the whole audio body into memory.
                response.isSuccessful -> response.body?.bytes()
                    ?: throw TTSException.AudioProcessingException(Exception("音频下载失败"))
                else -> throw mapHttpError(response.code, response.message)
            }
        }
    }
    /**
     * The returned Response is owned by the caller, who must close it. When the coroutine is
     * cancelled, for instance by withTimeout, invokeOnCancellation cancels the OkHttp call.
     */
    private suspend fun executeRequest(request: Request): Response {
        return suspendCancellableCoroutine { continuation ->
            val call = client.newCall(request)
            continuation.invokeOnCancellation { call.cancel() }

            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // Once cancelled, the continuation is already finished, so a late failure is
                    // dropped instead of being resumed again.
                    if (!continuation.isCancelled) {
                        continuation.resumeWithException(e)
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    // No caller will ever see a response that arrives after cancellation, so it is
                    // closed here to free its connection.
                    if (continuation.isCancelled) {
                        response.close()
                        return
                    }
                    continuation.resume(response)
                }
            })
        }
    }

    private fun resolveBaseUrl(config: TTSConfig): String {
        val sanitized = config.qwenServiceUrl.trim()
        val base = when {
            sanitized.startsWith("http://") || sanitized.startsWith("https://") -> sanitized
            else -> DEFAULT_BASE_URL
        }
        // The trailing slash added here is removed again by trimEnd in requestAudioOnce, so the
        // final URL has exactly one slash before the path.
        return if (base.endsWith("/")) base else "$base/"
    }

    private fun validateText(text: String) {
        // Whitespace-only text is rejected the same way as empty text.
        if (text.isBlank()) {
            throw TTSException.InvalidTextException("文本不能为空")
        }
        // The limit counts String.length in UTF-16 units: exactly 4096 passes, 4097 fails.
        if (text.length > MAX_TEXT_LENGTH) {
            throw TTSException.InvalidTextException("文本过长（${text.length} 字符），最大支持 $MAX_TEXT_LENGTH 字符")
        }
    }

    private fun validateConfig(config: TTSConfig) {
        if (config.qwenServiceUrl.isNotBlank() &&
            !config.qwenServiceUrl.trim().startsWith("http://") &&
            !config.qwenServiceUrl.trim().startsWith("https://")
        ) {
            throw TTSException.InvalidConfigException("服务地址格式无效")
        }
    }

    /**
     * Any code not listed here, such as 500, becomes a ServerErrorException carrying the code and
     * OkHttp's status message.
     */
    private fun mapHttpError(code: Int, message: String): TTSException {
        return when (code) {
            401, 403 -> TTSException.AuthenticationException("服务鉴权失败")
            404 -> TTSException.ServerErrorException(
                code,
                "404 Not Found: 请确保地址正确（无需包含 /v1/audio/speech，只需填 baseUrl）"
            )
            408 -> TTSException.RequestTimeoutException()
            429 -> TTSException.RateLimitException()
            else -> TTSException.ServerErrorException(code, "服务异常: $message")
        }
    }

    companion object {
        private const val DEFAULT_BASE_URL = "http://tts-server.example:18786"
        private const val CALL_PATH = "v1/audio/speech"
        private const val MAX_TEXT_LENGTH = 4096
        /**
         * readTimeout reuses this value, so a single stalled read can use up the whole budget.
         * withTimeout also fires before the 375 s callTimeout.
         */
        private const val REQUEST_TIMEOUT_SECONDS = 360L // 请求整体超时
        /**
         * 360 × 1000 = 360000 ms.
         */
        private const val REQUEST_TIMEOUT_MILLIS = REQUEST_TIMEOUT_SECONDS * 1000L
        private const val MAX_NEW_TOKENS = 1024 // 合成最大 token 数
        private const val PREFERRED_FORMAT = "opus" // 首选格式；遇 400 兜底 wav
    }
}
