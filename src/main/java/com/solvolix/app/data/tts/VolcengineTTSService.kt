/*
 * Turns text into MP3 audio over one WebSocket session with a remote speech service, and reports
 * the outcome as a Result instead of throwing. synthesize checks the network, the text and the
 * "appkey:token" credentials, then opens the socket and suspends until a listener callback resumes
 * it. The listener sends a start request on open and a finish request once the server reports the
 * task started. It collects each binary frame as an audio chunk, and on the finish event joins the
 * chunks with mergeAudio. Server status codes, connection failures and the 30-second limit are
 * mapped to TTSException subtypes.
 */
package com.solvolix.app.data.tts

import android.content.Context
import com.solvolix.app.domain.tts.TTSConfig
import com.solvolix.app.domain.tts.TTSException
import com.solvolix.app.domain.tts.TTSService
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

/**
 * 火山引擎 (ByteDance) 语音合成服务。
 *
 * 使用火山引擎 WebSocket API：
 * wss://sami.bytedance.com/api/v1/ws
 *
 * API Key 格式: "appkey:token"
 *
 * 协议流程:
 * 1. 从 API Key 提取 appkey:token（用 ":" 拆分）
 * 2. WebSocket 连接发送 StartTask 请求（首包）
 * 3. 收到 TaskStarted 响应后，发送 FinishTask 请求
 * 4. 每个二进制帧=1个音频块
 * 5. 收到 TaskFinished JSON 后，合并所有音频块并返回
 */
@Singleton
class VolcengineTTSService @Inject constructor(
    @ApplicationContext private val context: Context,
    private val httpClient: OkHttpClient
) : TTSService {

    companion object {
        /**
         * Longest text allowed by validateText, counted as String.length (UTF-16 chars).
         */
        private const val MAX_TEXT_LENGTH = 2000
        /**
         * Limit for the whole session, converted to milliseconds for withTimeout; it covers
         * connecting, synthesis and every frame, not each message on its own.
         */
        private const val WEBSOCKET_TIMEOUT_SECONDS = 30L
        private const val WEBSOCKET_URL = "wss://sami.bytedance.com/api/v1/ws"
    }

    override suspend fun synthesize(
        text: String,
        config: TTSConfig
    ): Result<ByteArray> = withContext(Dispatchers.IO) {
        // The catches are ordered: TTSException thrown by validateText or parseCredentials is
        // returned as is, timeouts are mapped next, and anything else becomes a generic server
        // error.
        try {
            if (!isNetworkAvailable(context)) {
                return@withContext Result.failure(TTSException.NetworkUnavailableException())
            }
            validateText(text)
            val credentials = parseCredentials(config.apiKey)

            val request = Request.Builder()
                .url(WEBSOCKET_URL)
                .build()

            // One id per call, sent in both StartTask and FinishTask so both requests refer to the
            // same task.
            val taskId = UUID.randomUUID().toString()

            withTimeout(WEBSOCKET_TIMEOUT_SECONDS * 1000) {
                // Filled by the binary onMessage callback in arrival order, and that order is kept
                // when merging.
                val audioBuffer = mutableListOf<ByteArray>()

                // Suspends until a listener callback resumes it; each resume checks cont.isActive
                // because resuming twice throws, so callbacks after the first outcome have no
                // effect on the result.
                suspendCancellableCoroutine { cont ->
                    val listener = object : WebSocketListener() {
                        override fun onOpen(webSocket: WebSocket, response: Response) {
                            try {
                                val payload = JSONObject().apply {
                                    put("text", text)
                                    // A blank voice falls back to a fixed default speaker.
                                    put("speaker", config.voice.ifBlank { "zh_female_qingxin" })
                                    put("audio_config", JSONObject().apply {
                                        put("format", "mp3")
                                        put("sample_rate", 24000)
                                        // Maps speed 1.0 to 0. For example, speed 1.5 gives 50,
                                        // speed 2.5 gives 150 and is capped at 100, and speed 0.4
                                        // gives about -60 and is raised to -50.
                                        put("speech_rate", ((config.speed - 1.0f) * 100).toInt().coerceIn(-50, 100))
                                        put("pitch_rate", 0)
                                        put("enable_timestamp", false)
                                    })
                                }.toString()

                                val startRequest = JSONObject().apply {
                                    put("token", credentials.token)
                                    put("appkey", credentials.appKey)
                                    put("namespace", "TTS")
                                    put("event", "StartTask")
                                    put("task_id", taskId)
                                    put("payload", payload)
                                }.toString()

                                // Only the start request goes out here; FinishTask waits until the
                                // server answers with TaskStarted.
                                webSocket.send(startRequest)
                            } catch (e: Exception) {
                                if (cont.isActive) {
                                    cont.resume(Result.failure(
                                        TTSException.WebSocketException("发送火山引擎请求失败", e)
                                    ))
                                }
                            }
                        }

                        override fun onMessage(webSocket: WebSocket, text: String) {
                            try {
                                val json = JSONObject(text)
                                val event = json.optString("event")
                                // A missing status_code reads as 0, which the check below treats
                                // as no error.
                                val statusCode = json.optInt("status_code", 0)
                                val statusText = json.optString("status_text")

                                // The events are checked before the status, so TaskStarted and
                                // TaskFinished are handled even if they carry a nonzero
                                // status_code.
                                if (event == "TaskStarted") {
                                    val finishRequest = JSONObject().apply {
                                        put("token", credentials.token)
                                        put("appkey", credentials.appKey)
                                        put("namespace", "TTS")
                                        put("event", "FinishTask")
                                        put("task_id", taskId)
                                    }.toString()
                                    // Audio then arrives as binary frames, and TaskFinished
                                    // follows.
                                    webSocket.send(finishRequest)
                                } else if (event == "TaskFinished") {
                                    if (cont.isActive) {
                                        // A finished task with no binary frames counts as a
                                        // failure, not as empty audio.
                                        if (audioBuffer.isEmpty()) {
                                            cont.resume(Result.failure(
                                                TTSException.AudioProcessingException(
                                                    Exception("未接收到音频数据")
                                                )
                                            ))
                                        } else {
                                            val merged = mergeAudio(audioBuffer)
                                            cont.resume(Result.success(merged))
                                        }
                                    }
                                    // 1000 is the WebSocket normal-closure code; the socket is
                                    // closed even if the continuation was already resumed.
                                    webSocket.close(1000, null)
                                } else if (statusCode != 0 && statusCode != 20000000) {
                                    if (cont.isActive) {
                                        val exception = when (statusCode) {
                                            // 401 and 403 become an authentication error and 429
                                            // becomes a rate-limit error. Other codes keep the
                                            // server's status_text, or a default message when it
                                            // is blank.
                                            401, 403 -> TTSException.AuthenticationException(
                                                "火山引擎认证失败"
                                            )
                                            429 -> TTSException.RateLimitException()
                                            else -> TTSException.ServerErrorException(
                                                statusCode,
                                                statusText.ifBlank { "火山引擎请求失败" }
                                            )
                                        }
                                        cont.resume(Result.failure(exception))
                                    }
                                    webSocket.close(1000, null)
                                }
                            } catch (e: Exception) {
                                // Text that is not valid JSON, or a failing send, ends the call
                                // with a WebSocketException.
                                if (cont.isActive) {
                                    cont.resume(Result.failure(
                                        TTSException.WebSocketException(
                                            "解析火山引擎响应失败",
                                            e
                                        )
                                    ))
                                }
                            }
                        }

                        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                            // Every binary frame is kept, including any that arrive before
                            // TaskStarted.
                            audioBuffer.add(bytes.toByteArray())
                        }

                        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                            if (cont.isActive) {
                                val exception = when {
                                    // response is non-null only when the failure came with an HTTP
                                    // response, such as a rejected handshake; with no response,
                                    // none of the code checks match and the result is a
                                    // WebSocketException.
                                    response?.code == 401 || response?.code == 403 ->
                                        TTSException.AuthenticationException(
                                            "火山引擎认证失败"
                                        )
                                    response?.code == 429 ->
                                        TTSException.RateLimitException()
                                    else -> TTSException.WebSocketException(
                                        "连接失败",
                                        t
                                    )
                                }
                                cont.resume(Result.failure(exception))
                            }
                        }

                        // If the server starts the close handshake before TaskFinished, nothing
                        // resumes cont here, and the call ends only through onFailure or the
                        // timeout.
                        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                            // 回应服务端的关闭请求
                            webSocket.close(1000, null)
                        }
                    }

                    val ws = httpClient.newWebSocket(request, listener)
                    // Cancellation, including withTimeout running out, drops the socket at once
                    // instead of waiting for a close handshake.
                    cont.invokeOnCancellation { ws.cancel() }
                }
            }
        } catch (e: TTSException) {
            Result.failure(e)
        } catch (e: TimeoutCancellationException) {
            // This catch must stay ahead of the generic Exception catch, because
            // TimeoutCancellationException is itself an Exception.
            Result.failure(TTSException.RequestTimeoutException())
        } catch (e: Exception) {
            // Code 0 here marks a local error rather than a status sent by the server.
            Result.failure(TTSException.ServerErrorException(0, e.message ?: "未知错误"))
        }
    }

    override fun isAvailable(): Boolean = isNetworkAvailable(context)

    private data class Credentials(val appKey: String, val token: String)

    private fun parseCredentials(apiKey: String): Credentials {
        // limit = 2 keeps any later colons in the token: "ak:tok:x" gives "ak" and "tok:x". " a :
        // b " is trimmed to "a" and "b", while "abc" or ":tok" throws.
        val parts = apiKey.split(":", limit = 2).map { it.trim() }
        if (parts.size < 2 || parts[0].isBlank() || parts[1].isBlank()) {
            throw TTSException.InvalidConfigException(
                "火山引擎凭证格式应为 appkey:token"
            )
        }
        return Credentials(appKey = parts[0], token = parts[1])
    }

    private fun validateText(text: String) {
        // A blank string fails before the length check, so text made only of spaces is rejected at
        // any length.
        if (text.isBlank()) {
            throw TTSException.InvalidTextException("文本不能为空")
        }
        if (text.length > MAX_TEXT_LENGTH) {
            throw TTSException.InvalidTextException(
                "文本过长（${text.length} 字符），火山引擎单次最多支持 $MAX_TEXT_LENGTH 字符"
            )
        }
    }

    private fun mergeAudio(chunks: List<ByteArray>): ByteArray {
        // Allocates the total size once. For chunks of 3 and 5 bytes the result has 8 bytes, and
        // the second chunk is copied starting at offset 3.
        val result = ByteArray(chunks.sumOf { it.size })
        var offset = 0
        for (chunk in chunks) {
            chunk.copyInto(result, offset)
            offset += chunk.size
        }
        return result
    }
}
