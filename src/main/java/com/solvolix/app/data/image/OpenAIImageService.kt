/*
 * Calls a remote image service over HTTP to create an image from a text prompt or to edit uploaded
 * reference files, and returns the result as raw bytes. Both public entry points check their input
 * and the network, build a /v1 URL from the configured base, and send the request through a client
 * derived with long timeouts. Generation posts JSON through postGeneration and retries once for
 * gpt-image- models when the status is not 2xx, while editing posts a multipart form. Successful
 * bodies go through extractImageBytes, and failures become IllegalStateException messages built by
 * extractErrorMessage.
 */
package com.solvolix.app.data.image

import android.content.Context
import android.util.Base64
import com.solvolix.app.data.tts.isNetworkAvailable
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Holds only the injected context, used for the network check, and a base OkHttpClient that is
 * never changed; each call derives its own client from it.
 */
@Singleton
class OpenAIImageService @Inject constructor(
    @ApplicationContext private val context: Context,
    private val httpClient: OkHttpClient
) {

    /**
     * Runs on Dispatchers.IO because every request uses the blocking execute(). For models outside
     * the gpt-image- prefix, quality, background and outputFormat are never sent.
     */
    suspend fun generateImageBytes(
        prompt: String,
        baseUrl: String,
        apiKey: String,
        model: String,
        size: String = "",
        quality: String = "",
        background: String = "auto",
        outputFormat: String = "png"
    ): ByteArray = withContext(Dispatchers.IO) {
        require(prompt.isNotBlank()) { "生图提示词为空" }
        require(baseUrl.isNotBlank()) { "请先在设置中填写外部生图服务地址" }
        // require throws IllegalArgumentException, so an offline caller fails before any request
        // is built.
        require(isNetworkAvailable(context)) { "当前网络不可用" }

        val url = normalizeBaseUrl(baseUrl) + "/images/generations"
        val client = imageClient()

        val firstAttempt = postGeneration(
            model = model,
            prompt = prompt,
            size = size,
            quality = quality,
            background = background,
            outputFormat = outputFormat,
            url = url,
            apiKey = apiKey,
            client = client,
            withBackground = true
        )
        // These are vars so the retry can replace them, and the error thrown below reflects only
        // the last attempt.
        var status = firstAttempt.first
        var body = firstAttempt.second
        // GPT image models get one more attempt without background and output_format
        if (status !in 200..299 && isGptImageModel(model)) {
            val retryAttempt = postGeneration(
                model = model,
                prompt = prompt,
                size = size,
                quality = quality,
                background = background,
                outputFormat = outputFormat,
                url = url,
                apiKey = apiKey,
                client = client,
                withBackground = false
            )
            status = retryAttempt.first
            body = retryAttempt.second
        }

        // For other models, a failed first attempt reaches this throw directly.
        if (status !in 200..299) {
            throw IllegalStateException(extractErrorMessage(body, status))
        }

        extractImageBytes(client, body)
    }

    /**
     * Unlike generation, every option is sent as a form field whatever the model, and there is no
     * retry: a non-2xx response throws at once.
     */
    suspend fun editImageBytes(
        prompt: String,
        referenceImages: List<File>,
        baseUrl: String,
        apiKey: String,
        model: String,
        size: String,
        quality: String,
        background: String,
        outputFormat: String,
        inputFidelity: String
    ): ByteArray = withContext(Dispatchers.IO) {
        require(prompt.isNotBlank()) { "生图提示词为空" }
        require(referenceImages.isNotEmpty()) { "" }
        require(baseUrl.isNotBlank()) { "请先在设置中填写外部生图服务地址" }
        require(isNetworkAvailable(context)) { "当前网络不可用" }

        // Missing or non-regular files are dropped silently and at most the first four that exist
        // are uploaded; the check below fails only if none remain.
        val existingReferences = referenceImages
            .filter { it.isFile }
            .take(4)
        require(existingReferences.isNotEmpty()) { "角色参考图文件不存在" }

        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("model", model.ifBlank { "gpt-image-1" })
            .addFormDataPart("prompt", prompt)
            .addFormDataPart("size", compatibleSize(model, size))
            .addFormDataPart("quality", quality)
            .addFormDataPart("background", background)
            .addFormDataPart("output_format", outputFormat)
            .addFormDataPart("input_fidelity", inputFidelity)

        // One file goes under "image" and several under "image[]", each named reference_<index>
        // with its own extension, or png when it has none.
        val imageFieldName = if (existingReferences.size == 1) "image" else "image[]"
        existingReferences.forEachIndexed { index, file ->
            requestBody.addFormDataPart(
                imageFieldName,
                "reference_$index.${file.extension.ifBlank { "png" }}",
                file.asRequestBody(imageMediaType(file))
            )
        }

        val requestBuilder = Request.Builder()
            .url(normalizeBaseUrl(baseUrl) + "/images/edits")
            .post(requestBody.build())
        // When the key is blank, no Authorization header is sent.
        if (apiKey.isNotBlank()) {
            requestBuilder.addHeader("Authorization", "Bearer $apiKey")
        }

        val client = imageClient()
        // The payload is read inside use, so the response is closed before the JSON is parsed.
        val body = client.newCall(requestBuilder.build()).execute().use { response ->
            val payload = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw IllegalStateException(extractErrorMessage(payload, response.code))
            }
            payload
        }
        extractImageBytes(client, body)
    }

    private fun normalizeBaseUrl(baseUrl: String): String {
        val trimmed = baseUrl.trim().trimEnd('/')
        return when {
            trimmed.endsWith("/v1") -> trimmed
            else -> "$trimmed/v1"
        }
    }

    /**
     * A new client is built on every call, with the base client's settings but a 15 s connect
     * timeout, a 5 min read timeout and a 6 min limit on the whole call.
     */
    private fun imageClient(): OkHttpClient = httpClient.newBuilder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.MINUTES)
        .callTimeout(6, TimeUnit.MINUTES)
        .build()

    private fun isGptImageModel(model: String): Boolean {
        // The match ignores case and surrounding spaces, so " GPT-Image-1" counts.
        return model.trim().lowercase().startsWith("gpt-image-")
    }

    /**
     * Other models get the requested size unchanged, while gpt-image- models are mapped by
     * orientation to one of three fixed sizes.
     */
    private fun compatibleSize(model: String, requested: String): String {
        if (!isGptImageModel(model)) return requested
        // The size is split on x, * or ×. For example, "1792x1024" gives w=1792 and h=1024, w > h,
        // so the result is "1536x1024"; blank or "auto" yields no two integers and returns "auto".
        val values = requested.lowercase().split('x', '*', '×').mapNotNull { it.trim().toIntOrNull() }
        if (values.size != 2) return "auto"
        val (w, h) = values
        return when {
            w == h -> "1024x1024"
            w > h -> "1536x1024"
            else -> "1024x1536"
        }
    }

    /**
     * Only jpg and jpeg map to image/jpeg, and every other extension is labelled image/png.
     */
    private fun imageMediaType(file: File): MediaType {
        val ext = file.extension.lowercase()
        return when (ext) {
            "jpg", "jpeg" -> "image/jpeg"
            else -> "image/png"
        }.toMediaType()
    }

    /**
     * Returns the status code and body without throwing on an HTTP error, so the caller decides
     * whether to retry. n is fixed at 1, which is why only the first data entry is read later.
     */
    private fun postGeneration(
        model: String,
        prompt: String,
        size: String,
        quality: String,
        background: String,
        outputFormat: String,
        url: String,
        apiKey: String,
        client: OkHttpClient,
        withBackground: Boolean
    ): Pair<Int, String> {
        val payload = JSONObject()
            .put("model", model.ifBlank { "gpt-image-1" })
            .put("prompt", prompt)
            .put("size", compatibleSize(model, size))
            .put("n", 1)
        // withBackground set to false keeps quality but drops background and output_format, which
        // is the slimmer retry payload.
        if (isGptImageModel(model)) {
            payload.put("quality", quality)
            if (withBackground) {
                payload.put("background", background)
                payload.put("output_format", outputFormat)
            }
        }
        val requestBuilder = Request.Builder()
            .url(url)
            .post(payload.toString().toRequestBody("application/json".toMediaType()))
        if (apiKey.isNotBlank()) {
            requestBuilder.addHeader("Authorization", "Bearer $apiKey")
        }
        // A missing body becomes an empty string, which leads to the generic HTTP-code message if
        // the status failed.
        return client.newCall(requestBuilder.build()).execute().use { response ->
            response.code to response.body?.string().orEmpty()
        }
    }

    /**
     * Expects a JSON object with a non-empty data array, and JSONObject throws JSONException on a
     * body that is not JSON.
     */
    private fun extractImageBytes(client: OkHttpClient, bodyString: String): ByteArray {
        val root = JSONObject(bodyString)
        val first = root.optJSONArray("data")?.takeIf { it.length() > 0 }?.getJSONObject(0)
            ?: throw IllegalStateException("")
        val base64 = first.optString("b64_json")
        // Inline base64 wins when both b64_json and url are present.
        if (base64.isNotBlank()) {
            return Base64.decode(base64, Base64.DEFAULT)
        }

        val imageUrl = first.optString("url")
        if (imageUrl.isBlank()) {
            throw IllegalStateException("返回结果中没有可用图片数据")
        }

        // The download reuses the long-timeout client but sends no Authorization header.
        val request = Request.Builder()
            .url(imageUrl)
            .get()
            .build()
        return client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException("图片下载失败：HTTP ${response.code}")
            }
            response.body?.bytes() ?: throw IllegalStateException("图片下载失败：响应为空")
        }
    }

    private fun extractErrorMessage(bodyString: String, code: Int): String {
        // Handles both an error object with a message and a plain error value such as a string. A
        // parse failure or a missing error key makes get throw, and runCatching then falls back to
        // the HTTP-code message.
        return runCatching {
            val json = JSONObject(bodyString)
            val error = json.get("error")
            when (error) {
                is JSONObject -> error.optString("message").ifBlank { "图片生成失败：HTTP $code" }
                else -> error.toString()
            }
        }.getOrElse { "图片生成失败：HTTP $code" }
    }
}
