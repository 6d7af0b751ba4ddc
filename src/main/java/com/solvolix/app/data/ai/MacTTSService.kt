/*
 * Sends text to a home-server HTTP speech endpoint and returns the audio bytes it answers with as
 * a Result. synthesize runs on the IO dispatcher and works in order: it checks the network,
 * validates the text, reads the base URL and token from settings, then POSTs a JSON payload to
 * baseUrl/tts under a coroutine timeout. HTTP status codes and common I/O exceptions are turned
 * into TTSException subtypes, and any Exception raised along the way is returned as Result.failure
 * instead of being thrown.
 */
package com.solvolix.app.data.ai

import android.content.Context
import com.solvolix.app.data.tts.isNetworkAvailable
import com.solvolix.app.domain.repository.SettingsRepository
import com.solvolix.app.domain.tts.TTSConfig
import com.solvolix.app.domain.tts.TTSException
import com.solvolix.app.domain.tts.TTSService
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * HTTP 端 TTS，凭据来自 [SettingsRepository.getAIServiceSettings]。
 */
@Singleton
class MacTTSService @Inject constructor(
    @ApplicationContext private val context: Context,
    private val httpClient: OkHttpClient,
    private val settingsRepository: SettingsRepository
) : TTSService {

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Derives a client from the injected one but overrides its timeouts. The 4-minute call and
     * read limits match REQUEST_TIMEOUT_MILLIS (240,000 ms).
     */
    private val client = httpClient.newBuilder()
        .callTimeout(4, TimeUnit.MINUTES)
        .readTimeout(4, TimeUnit.MINUTES)
        .connectTimeout(30, TimeUnit.SECONDS)
        .build()

    override suspend fun synthesize(text: String, config: TTSConfig): Result<ByteArray> {
        return withContext(Dispatchers.IO) {
            try {
                // Checked first, so an offline device fails without reading settings or building a
                // request.
                if (!isNetworkAvailable(context)) {
                    return@withContext Result.failure(TTSException.NetworkUnavailableException())
                }
                // Throws TTSException.InvalidTextException, which the first catch block returns
                // unchanged as a failure.
                validateText(text)

                // The non-local return leaves withContext immediately, turning a settings read
                // error into InvalidConfigException.
                val settings = settingsRepository.getAIServiceSettings().getOrElse { error ->
                    return@withContext Result.failure(
                        TTSException.InvalidConfigException(
                            "无法读取家庭服务器配置：${error.message}"
                        )
                    )
                }

                // A blank voice falls back to DEFAULT_INSTRUCT, which is sent as the "instruct"
                // field.
                val instruct = config.voice.ifBlank { DEFAULT_INSTRUCT }

                // When this limit expires, withTimeout throws TimeoutCancellationException, which
                // is reported as RequestTimeoutException.
                val audioBytes = withTimeout(REQUEST_TIMEOUT_MILLIS) {
                    val payload = JSONObject().apply {
                        put("text", text)
                        put("instruct", instruct)
                        put("lang_code", "chinese")
                    }

                    val request = Request.Builder()
                        .url(settings.ttsBaseUrl.trimEnd('/') + "/tts")
                        .addHeader("Authorization", "Bearer ${settings.token.trim()}")
                        .post(
                            payload.toString().toRequestBody(jsonMediaType)
                        )
                        .build()

                    // use closes the response on every path, including when mapHttpError's
                    // exception is thrown.
                    client.newCall(request).execute().use { response ->
                        if (!response.isSuccessful) {
                            throw mapHttpError(response.code, response.message)
                        }
                        val body = response.body
                            ?: throw TTSException.AudioProcessingException(Exception("音频下载失败"))
                        body.bytes()
                    }
                }

                // A successful response with a zero-length body is still treated as a failure.
                if (audioBytes.isEmpty()) {
                    return@withContext Result.failure(
                        TTSException.AudioProcessingException(Exception("未接收到音频数据"))
                    )
                }

                Result.success(audioBytes)
            } catch (e: TTSException) {
                Result.failure(e)
            } catch (e: TimeoutCancellationException) {
                Result.failure(TTSException.RequestTimeoutException())
            } catch (e: InterruptedIOException) {
                Result.failure(TTSException.RequestTimeoutException())
            } catch (e: ConnectException) {
                // Code 0 marks a failure that happened before any HTTP status was received.
                Result.failure(
                    TTSException.ServerErrorException(
                        0, "连接被拒绝，请检查家庭服务器 TTS 地址是否可用"
                    )
                )
            } catch (e: UnknownHostException) {
                Result.failure(
                    TTSException.ServerErrorException(
                        0, "无法解析域名，请检查 TTS 地址是否正确"
                    )
                )
            } catch (e: Exception) {
                Result.failure(
                    TTSException.ServerErrorException(
                        0,
                        "${e.javaClass.simpleName}: ${e.message ?: "服务调用失败"}"
                    )
                )
            }
        }
    }

    /**
     * Reflects connectivity only; it neither contacts the server nor checks the stored settings.
     */
    override fun isAvailable(): Boolean = isNetworkAvailable(context)

    /**
     * Blank text is rejected before length is checked. Length counts UTF-16 chars, so 4097 chars
     * fails even when the text is short in bytes.
     */
    private fun validateText(text: String) {
        if (text.isBlank()) {
            throw TTSException.InvalidTextException("文本不能为空")
        }
        if (text.length > MAX_TEXT_LENGTH) {
            throw TTSException.InvalidTextException("文本过长（${text.length} 字符），最大支持 $MAX_TEXT_LENGTH 字符")
        }
    }

    private fun mapHttpError(code: Int, message: String): TTSException {
        return when (code) {
            401, 403 -> TTSException.AuthenticationException("服务鉴权失败，请检查 Token")
            408 -> TTSException.RequestTimeoutException()
            429 -> TTSException.RateLimitException()
            // The service appends /tts itself, so a base URL that already ends in /tts becomes
            // .../tts/tts and typically yields 404.
            404 -> TTSException.ServerErrorException(code, "404 Not Found：请检查 TTS 地址是否正确（应填 baseUrl，不含 /tts）")
            else -> TTSException.ServerErrorException(code, "服务异常: $message")
        }
    }

    companion object {
        private const val MAX_TEXT_LENGTH = 4096
        private const val REQUEST_TIMEOUT_MILLIS = 240_000L
        private const val DEFAULT_INSTRUCT = "沉稳清晰的中文旁白男声，语速适中"
    }
}
