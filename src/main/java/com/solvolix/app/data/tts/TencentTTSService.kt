/*
 * Turns text into MP3 audio by calling a remote text-to-speech HTTP API and signing every request
 * with an HMAC-SHA256 scheme. synthesize checks the network and the text, parses the apiKey into
 * credentials, and splits the text into chunks of at most 140 characters. It then sends one signed
 * POST per chunk in order and joins the returned audio bytes. The first failure stops the loop and
 * comes back as a Result failure holding a TTSException. Each request gets its own timestamp,
 * session id and signature, and no mutable state is kept between calls.
 */
package com.solvolix.app.data.tts

import android.content.Context
import android.util.Base64
import com.solvolix.app.domain.tts.TTSConfig
import com.solvolix.app.domain.tts.TTSException
import com.solvolix.app.domain.tts.TTSService
import dagger.hilt.android.qualifiers.ApplicationContext
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

@Singleton
class TencentTTSService @Inject constructor(
    @ApplicationContext private val context: Context,
    private val httpClient: OkHttpClient
) : TTSService {

    /**
     * Runs on Dispatchers.IO because the OkHttp execute() call blocks. A TTSException thrown
     * inside, for example by parseCredentials, is passed through unchanged. Any other exception,
     * such as a JSON parse error or bad Base64, becomes a ServerErrorException with code 0.
     */
    override suspend fun synthesize(
        text: String,
        config: TTSConfig
    ): Result<ByteArray> = withContext(Dispatchers.IO) {
        try {
            // The network check runs before the blank check, so blank text sent while offline
            // reports a network error.
            if (!isNetworkAvailable(context)) {
                return@withContext Result.failure(TTSException.NetworkUnavailableException())
            }

            if (text.isBlank()) {
                return@withContext Result.failure(TTSException.InvalidTextException("文本不能为空"))
            }

            val credentials = parseCredentials(config.apiKey)
            // Every chunk is trimmed and non-blank. Short text yields exactly one chunk.
            val textChunks = splitTextChunks(text)
            val audioChunks = mutableListOf<ByteArray>()

            for (chunk in textChunks) {
                val chunkResult = synthesizeChunk(chunk, config, credentials)
                if (chunkResult.isFailure) {
                    // The chunk result already has the type Result<ByteArray>, so it is returned
                    // as it is. Audio from earlier chunks is dropped.
                    return@withContext chunkResult
                }
                audioChunks.add(chunkResult.getOrThrow())
            }

            Result.success(mergeAudio(audioChunks))
        } catch (e: TTSException) {
            Result.failure(e)
        } catch (e: Exception) {
            Result.failure(TTSException.ServerErrorException(0, e.message ?: "未知错误"))
        }
    }

    override fun isAvailable(): Boolean = isNetworkAvailable(context)

    private fun synthesizeChunk(
        text: String,
        config: TTSConfig,
        credentials: Credentials
    ): Result<ByteArray> {
        // Epoch seconds. The same value must go into the X-TC-Timestamp header and the signature,
        // or the signature will not match.
        val timestamp = System.currentTimeMillis() / 1000
        val body = JSONObject().apply {
            put("Text", text)
            // A new session id is made for every chunk request.
            put("SessionId", UUID.randomUUID().toString())
            // Maps the 0..1 volume onto the service's -10..10 range
            put("Volume", ((config.volume * 2f - 1f) * 10f).coerceIn(-10f, 10f))
            put("Speed", config.speed)
            put("ProjectId", 0)
            put("ModelType", 1)
            // A voice value that does not parse as an Int falls back to a fixed default voice id.
            put("VoiceType", config.voice.toIntOrNull() ?: 501002)
            put("PrimaryLanguage", 1)
            // The sample rate and MP3 codec are fixed, so mergeAudio only ever joins MP3 byte
            // streams.
            put("SampleRate", 24000)
            put("Codec", "mp3")
            put("EnableSubtitle", false)
        }.toString()

        // The signature covers the exact body string, so that same string must be the one sent.
        val authorization = buildAuthorization(
            secretId = credentials.secretId,
            secretKey = credentials.secretKey,
            body = body,
            timestamp = timestamp
        )

        // The Content-Type and Host values are part of the signed headers and must equal the
        // constants used in buildAuthorization.
        val request = Request.Builder()
            .url(ENDPOINT)
            .post(body.toRequestBody(CONTENT_TYPE.toMediaType()))
            .addHeader("Authorization", authorization)
            .addHeader("Content-Type", CONTENT_TYPE)
            .addHeader("Host", HOST)
            .addHeader("X-TC-Action", ACTION)
            .addHeader("X-TC-Version", VERSION)
            .addHeader("X-TC-Timestamp", timestamp.toString())
            .apply {
                // The region is optional. When it is blank, the header is left out.
                if (credentials.region.isNotBlank()) addHeader("X-TC-Region", credentials.region)
            }
            .build()

        // use closes the response even on the early returns below.
        httpClient.newCall(request).execute().use { response ->
            val responseBody = response.body?.string().orEmpty()

            if (!response.isSuccessful) {
                return Result.failure(
                    when (response.code) {
                        401, 403 -> TTSException.AuthenticationException("腾讯云认证失败")
                        429 -> TTSException.RateLimitException()
                        else -> TTSException.ServerErrorException(
                            response.code,
                            responseBody.ifBlank { response.message }
                        )
                    }
                )
            }

            // A body that is not valid JSON throws here, and synthesize turns that into a
            // ServerErrorException with code 0.
            val payload = JSONObject(responseBody).optJSONObject("Response")
                ?: return Result.failure(
                    TTSException.ServerErrorException(response.code, "腾讯云响应格式无效")
                )

            // An error can arrive with a successful HTTP status, so the Error object is checked
            // after the status check.
            if (payload.has("Error")) {
                val error = payload.getJSONObject("Error")
                val code = error.optString("Code")
                val message = error.optString("Message")
                // Known error codes map to specific exceptions. Any other code becomes a
                // ServerErrorException with code 0 and the text "code: message".
                return Result.failure(
                    when (code) {
                        "AuthFailure.InvalidAuthorization",
                        "UnsupportedOperation.AuthorizationFailed",
                        "UnsupportedOperation.AuthorizationExpired" ->
                            TTSException.AuthenticationException("腾讯云认证失败")
                        "InvalidParameterValue.Speed",
                        "InvalidParameterValue.VoiceType",
                        "InvalidParameterValue.SampleRate" ->
                            TTSException.InvalidConfigException(message.ifBlank { code })
                        "InternalError.ExceedMaxLimit",
                        "LimitExceeded.AccessLimit" -> TTSException.RateLimitException()
                        "UnsupportedOperation.TextTooLong" ->
                            TTSException.InvalidTextException("腾讯云单次文本长度超限")
                        else -> TTSException.ServerErrorException(0, "$code: $message")
                    }
                )
            }

            // optString returns an empty string when Audio is missing, which the blank check
            // catches.
            val audioBase64 = payload.optString("Audio")
            if (audioBase64.isBlank()) {
                return Result.failure(
                    TTSException.AudioProcessingException(Exception("腾讯云未返回音频数据"))
                )
            }

            return Result.success(Base64.decode(audioBase64, Base64.DEFAULT))
        }
    }

    /**
     * Splits on ':' and trims each part, so " id : key " gives id and key with an empty region.
     * "id:key:region" fills all three fields, and parts after the third are ignored.
     */
    private fun parseCredentials(apiKey: String): Credentials {
        val parts = apiKey.split(":").map { it.trim() }
        if (parts.size < 2 || parts[0].isBlank() || parts[1].isBlank()) {
            throw TTSException.InvalidConfigException(
                "腾讯云凭证格式应为 secretId:secretKey[:region]"
            )
        }
        return Credentials(
            secretId = parts[0],
            secretKey = parts[1],
            region = parts.getOrElse(2) { "" }
        )
    }

    private fun splitTextChunks(text: String): List<String> {
        val normalized = text.trim()
        // Text no longer than MAX_TEXT_LENGTH is sent whole, as a single chunk.
        if (normalized.length <= MAX_TEXT_LENGTH) return listOf(normalized)

        val chunks = mutableListOf<String>()
        var start = 0
        val breakChars = setOf('。', '！', '？', '；', '.', '!', '?', ';', '，', ',', '\n')

        while (start < normalized.length) {
            val hardEnd = minOf(start + MAX_TEXT_LENGTH, normalized.length)
            // The search scans back from the window's last character to start+100 for punctuation
            // or a newline and cuts just after it. When none is found, the cut falls at hardEnd, so 300 characters
            // without breaks give chunks of 140, 140 and 20.
            var end = if (hardEnd < normalized.length) {
                (hardEnd - 1 downTo start + 100)
                    .firstOrNull { normalized[it] in breakChars }
                    ?.plus(1)
                    ?: hardEnd
            } else {
                // The last window takes the rest of the text with no search for a break.
                hardEnd
            }
            chunks.add(normalized.substring(start, end).trim())
            start = end
            // Leading whitespace is skipped so the next chunk does not start with a space. For
            // example, 200 characters with '。' at index 120 give a first chunk of 0..121, and the
            // 79 characters left form the final chunk.
            while (start < normalized.length && normalized[start].isWhitespace()) start++
        }

        // Removes chunks that trimmed down to nothing.
        return chunks.filter { it.isNotBlank() }
    }

    // Tencent Cloud TC3-HMAC-SHA256 request signature
    private fun buildAuthorization(
        secretId: String,
        secretKey: String,
        body: String,
        timestamp: Long
    ): String {
        // The date comes from the same timestamp in UTC, so near midnight it can differ from the
        // local date.
        val date = utcDate(timestamp)
        val credentialScope = "$date/$SERVICE/tc3_request"
        // Built from the method, the path "/", an empty query, lowercase newline-terminated
        // headers, a blank line, the signed header list and the hex SHA-256 of the body.
        val canonicalRequest = "POST\n/\n\n" +
            "content-type:$CONTENT_TYPE\n" +
            "host:$HOST\n\n" +
            "content-type;host\n" +
            sha256Hex(body)
        val stringToSign = "TC3-HMAC-SHA256\n" +
            "$timestamp\n" +
            "$credentialScope\n" +
            sha256Hex(canonicalRequest)

        // The signing key is derived in steps: "TC3"+secretKey, then the date, then the service
        // name, then "tc3_request". Each step uses the previous result as its HMAC key.
        val secretDate = hmacSha256(("TC3$secretKey").toByteArray(StandardCharsets.UTF_8), date)
        val secretService = hmacSha256(secretDate, SERVICE)
        val secretSigning = hmacSha256(secretService, "tc3_request")
        val signature = hmacSha256Hex(secretSigning, stringToSign)

        // The credential scope here must equal the scope inside stringToSign.
        return "TC3-HMAC-SHA256 Credential=$secretId/$credentialScope, " +
            "SignedHeaders=content-type;host, Signature=$signature"
    }

    private fun utcDate(timestamp: Long): String {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
        val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        return formatter.format(Date(timestamp * 1000))
    }

    /**
     * Gives lowercase hex with two digits per byte, so a SHA-256 digest is always 64 characters.
     */
    private fun sha256Hex(value: String): String {
        return MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(StandardCharsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    private fun hmacSha256(key: ByteArray, value: String): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return mac.doFinal(value.toByteArray(StandardCharsets.UTF_8))
    }

    private fun hmacSha256Hex(key: ByteArray, value: String): String {
        return hmacSha256(key, value).joinToString("") { "%02x".format(it) }
    }

    /**
     * Joins the chunks in order into one array sized to their total. For example, chunks of 3 and
     * 5 bytes give 8 bytes, with the second chunk starting at offset 3.
     */
    private fun mergeAudio(chunks: List<ByteArray>): ByteArray {
        val result = ByteArray(chunks.sumOf { it.size })
        var offset = 0
        for (chunk in chunks) {
            chunk.copyInto(result, offset)
            offset += chunk.size
        }
        return result
    }

    private data class Credentials(
        val secretId: String,
        val secretKey: String,
        val region: String
    )

    companion object {
        private const val ENDPOINT = "https://tts.tencentcloudapi.com/"
        private const val SERVICE = "tts"
        private const val HOST = "tts.tencentcloudapi.com"
        private const val ACTION = "TextToVoice"
        private const val VERSION = "2019-08-23"
        private const val CONTENT_TYPE = "application/json; charset=utf-8"
        /**
         * Counted in Kotlin Chars, which are UTF-16 units, not bytes.
         */
        private const val MAX_TEXT_LENGTH = 140
    }
}
