/*
 * Sends chat-completion requests to an OpenAI-style endpoint and runs batches of them, either one
 * by one or as server-side jobs that are submitted, polled and cancelled over HTTP. runBatch
 * chooses the path: with an external LLM or async jobs switched off it calls chat per request,
 * otherwise it submits the batch with submitJobs and hands the returned ids to runJobPoller, which
 * calls pollJobs until every job settles. Each HTTP method builds its own client from the shared
 * OkHttpClient with its own timeouts, runs on Dispatchers.IO and wraps errors in Result.
 * chatBaseUrl appends /v1 while jobBaseUrl strips it, so one configured base URL serves both
 * endpoint families.
 */
package com.solvolix.app.data.ai

import android.content.Context
import com.solvolix.app.data.tts.isNetworkAvailable
import com.solvolix.app.domain.model.AIServiceSettings
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * OpenAI-compatible LLM client. Batches go through the HTTP job endpoints
 * unless the LLM is external.
 */
@Singleton
class MacLLMService @Inject constructor(
    @ApplicationContext private val context: Context,
    private val httpClient: OkHttpClient,
) {
    /**
     * Media type used for every JSON POST body sent by this class.
     */
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    suspend fun chat(
        messages: List<Pair<String, String>>,
        settings: AIServiceSettings,
        maxTokens: Int = 4096,
        temperature: Double = 0.2,
    ): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            // Both checks run inside runCatching, so being offline or passing no messages comes
            // back as a failed Result rather than an exception.
            require(isNetworkAvailable(context)) { "当前网络不可用" }
            require(messages.isNotEmpty()) { "对话内容不能为空" }
            val messagesArray = JSONArray()
            messages.forEach { (role, content) ->
                messagesArray.put(JSONObject().put("role", role).put("content", content))
            }
            // A blank configured model name is sent as "local".
            val payload = JSONObject()
                .put("model", settings.effectiveLlmModel().ifBlank { "local" })
                .put("messages", messagesArray)
                .put("temperature", temperature)
                .put("max_tokens", maxTokens)
            // chatBaseUrl guarantees a single /v1 segment, so a base of host/api becomes
            // host/api/v1/chat/completions.
            val url = chatBaseUrl(settings) + "/chat/completions"
            val request = Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer ${llmAuthToken(settings)}")
                .header("Connection", "close")
                .post(payload.toString().toRequestBody(jsonMediaType))
                .build()
            // Read timeout is long to allow slow generations; because executeWithRetry creates a
            // new Call per attempt, each attempt gets its own 660-second call budget.
            val chatClient = httpClient.newBuilder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(600, TimeUnit.SECONDS)
                .callTimeout(660, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build()
            // Only the first choice's message content is returned; see parseContent.
            executeWithRetry(chatClient, request).let(::parseContent)
        }
    }

    /**
     * Builds one job entry in the same shape as chat's payload, including the "local" fallback for
     * a blank model name.
     */
    private fun buildPayload(req: LlmRequest, settings: AIServiceSettings): JSONObject {
        val messages = JSONArray()
        req.messages.forEach { (role, content) ->
            messages.put(JSONObject().put("role", role).put("content", content))
        }
        return JSONObject()
            .put("model", settings.effectiveLlmModel().ifBlank { "local" })
            .put("messages", messages)
            .put("temperature", req.temperature)
            .put("max_tokens", req.maxTokens)
    }

    /** 提交一批到 /__job/submit_batch，拿回一组 id。 */
    suspend fun submitJobs(
        requests: List<LlmRequest>,
        group: String,
        settings: AIServiceSettings,
    ): Result<List<String>> = withContext(Dispatchers.IO) {
        // The returned ids are later matched to requests by position, so the server is expected to
        // answer with one id per request in submission order.
        runCatching {
            require(isNetworkAvailable(context)) { "当前网络不可用" }
            val jobs = JSONArray()
            requests.forEach { req -> jobs.put(buildPayload(req, settings)) }
            val payload = JSONObject().put("group", group).put("jobs", jobs)
            val request = Request.Builder()
                .url(jobBaseUrl(settings) + "/__job/submit_batch")
                .addHeader("Authorization", "Bearer ${llmAuthToken(settings)}")
                .post(payload.toString().toRequestBody(jsonMediaType))
                .build()
            val client = httpClient.newBuilder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .callTimeout(40, TimeUnit.SECONDS)
                .build()
            // A non-2xx reply is turned into a failure carrying the status code and at most the
            // first 160 characters of the body.
            val body = client.newCall(request).execute().use { response ->
                val bodyStr = response.body?.string().orEmpty()
                if (!response.isSuccessful) throw IllegalStateException("${response.code} ${bodyStr.take(160)}")
                bodyStr
            }
            // A reply without an "ids" array is a failure.
            val ids = JSONObject(body).optJSONArray("ids")
                ?: throw IllegalStateException("")
            List(ids.length()) { i -> ids.getString(i) }
        }
    }

    /** 一次性轮询一组任务的当前状态。 */
    suspend fun pollJobs(
        ids: List<String>,
        settings: AIServiceSettings,
    ): Result<Map<String, JobState>> = withContext(Dispatchers.IO) {
        // Unlike chat and submitJobs there is no network check here; an offline device surfaces as
        // a failed call, which runJobPoller counts as a poll failure.
        runCatching {
            val request = Request.Builder()
                .url(jobBaseUrl(settings) + "/__job/poll")
                .addHeader("Authorization", "Bearer ${llmAuthToken(settings)}")
                .post(JSONObject().put("ids", JSONArray(ids)).toString().toRequestBody(jsonMediaType))
                .build()
            val client = httpClient.newBuilder()
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .callTimeout(25, TimeUnit.SECONDS)
                .build()
            val body = client.newCall(request).execute().use { response ->
                val bodyStr = response.body?.string().orEmpty()
                if (!response.isSuccessful) throw IllegalStateException("${response.code}")
                bodyStr
            }
            val json = JSONObject(body)
            val out = HashMap<String, JobState>()
            // Each top-level key of the reply is a job id mapped to its status object.
            for (key in json.keys()) {
                val obj = json.getJSONObject(key)
                // optString yields an empty string for absent fields, so blank content and error
                // are normalised to null; the numeric fields use the nullable helpers so that
                // absence is not confused with zero.
                out[key] = JobState(
                    state = obj.optString("state"),
                    content = obj.optString("content").takeIf { it.isNotBlank() },
                    error = obj.optString("error").takeIf { it.isNotBlank() },
                    elapsedSeconds = obj.optNullableDouble("elapsed_seconds"),
                    ageSeconds = obj.optNullableDouble("age_seconds"),
                    queuePosition = obj.optNullableInt("queue_position"),
                    retryAfterSeconds = obj.optNullableInt("retry_after_seconds"),
                    inputChars = obj.optNullableInt("input_chars"),
                    maxTokens = obj.optNullableInt("max_tokens"),
                )
            }
            out
        }
    }

    suspend fun cancelJobs(
        ids: List<String>,
        settings: AIServiceSettings,
        reason: String = "android client cancelled",
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching<Unit> {
            // An empty id list returns success without making any request.
            if (ids.isEmpty()) return@runCatching
            val payload = JSONObject()
                .put("ids", JSONArray(ids))
                .put("reason", reason)
            val request = Request.Builder()
                .url(jobBaseUrl(settings) + "/__job/cancel")
                .addHeader("Authorization", "Bearer ${llmAuthToken(settings)}")
                .post(payload.toString().toRequestBody(jsonMediaType))
                .build()
            val client = httpClient.newBuilder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(12, TimeUnit.SECONDS)
                .callTimeout(15, TimeUnit.SECONDS)
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IllegalStateException("${response.code}")
                // The body is read and discarded; success means only a 2xx status.
                response.body?.string()
            }
        }
    }

    /**
     * 跑一组请求：对外部 LLM 或关闭了后台任务时顺序执行；否则提交后台任务并轮询，提交失败时退回顺序执行。
     * [onProgress] 报告进度 (done, total)。
     */
    suspend fun runBatch(
        requests: List<LlmRequest>,
        settings: AIServiceSettings,
        group: String = "",
        onProgress: (Int, Int) -> Unit = { _, _ -> },
    ): List<Result<String>> {
        // No requests means no network traffic and an empty result list.
        if (requests.isEmpty()) return emptyList()
        if (settings.llmIsExternal() || !settings.llmAsyncJobs) return runSyncBatch(requests, settings, onProgress)
        // The fallback to the sequential path reruns every request as a plain chat call.
        return submitJobs(requests, group, settings).fold(
            onSuccess = { runJobPoller(it, requests.size, settings, onProgress) },
            // 作业提交失败时改为逐个同步请求。
            onFailure = { runSyncBatch(requests, settings, onProgress) },
        )
    }

    private suspend fun runSyncBatch(
        requests: List<LlmRequest>,
        settings: AIServiceSettings,
        onProgress: (Int, Int) -> Unit,
    ): List<Result<String>> = buildList(requests.size) {
        // Requests run strictly one after another; a failed request is recorded as its own failed
        // Result and the loop continues. With three requests progress is reported as (1,3), (2,3),
        // (3,3).
        requests.forEachIndexed { index, request ->
            coroutineContext.ensureActive()
            add(chat(request.messages, settings, request.maxTokens, request.temperature))
            onProgress(index + 1, requests.size)
        }
    }

    private suspend fun runJobPoller(
        ids: List<String>,
        total: Int,
        settings: AIServiceSettings,
        onProgress: (Int, Int) -> Unit,
    ): List<Result<String>> {
        // One slot per original request, filled as jobs reach a terminal state.
        val results = arrayOfNulls<Result<String>>(total)
        // Maps each job id back to the position of the request it was submitted for.
        val idToIndex = ids.withIndex().associate { (i, id) -> id to i }
        val pending = ids.toMutableSet()
        // The first poll also waits, so even a fast job is seen no sooner than 4 seconds after
        // submission.
        var delayMs = 4_000L
        var pollFailures = 0

        var lastError: Throwable = IllegalStateException("")
        try {
            while (pending.isNotEmpty()) {
                coroutineContext.ensureActive()
                delay(delayMs)
                val pollResult = pollJobs(pending.toList(), settings)
                // Backoff after failed polls grows by 2 seconds per consecutive failure from a
                // 4-second base, capped at 30 seconds: the first failure waits 6 seconds and the
                // thirteenth and later wait 30.
                if (pollResult.isFailure) {
                    pollFailures++
                    if (pollFailures >= 45) {
                        // After 45 consecutive failures the poller gives up, asks the server to
                        // cancel what is still pending and leaves those slots to be filled with
                        // this error.
                        lastError = IllegalStateException("轮询后台任务连续失败，可能是网关不可达：${pollResult.exceptionOrNull()?.message}")
                        // NonCancellable lets the cancel request finish even if the surrounding
                        // coroutine is being cancelled.
                        withContext(NonCancellable) { cancelJobs(pending.toList(), settings, "android polling failed") }
                        break
                    }
                    delayMs = minOf(30_000L, 4_000L + pollFailures * 2_000L)
                    continue
                }
                // Any successful poll resets the failure streak and the backoff.
                pollFailures = 0
                // Baseline wait of 4 seconds, raised to the largest retry_after_seconds reported
                // by any still-running job.
                var serverHint = 4

                for ((jobId, job) in pollResult.getOrThrow()) {
                    // Ids the poller did not submit are ignored.
                    val idx = idToIndex[jobId] ?: continue
                    when (job.state) {
                        "done" -> {
                            results[idx] = Result.success(job.content.orEmpty())
                            pending.remove(jobId)
                        }
                        "error" -> {
                            results[idx] = Result.failure(IllegalStateException(job.error ?: ""))
                            pending.remove(jobId)
                        }
                        "missing", "canceled" -> {
                            results[idx] = Result.failure(IllegalStateException(""))
                            pending.remove(jobId)
                        }
                        else -> job.retryAfterSeconds?.let { serverHint = maxOf(serverHint, it) }
                    }
                }
                // The wait is clamped to 3 to 12 seconds, so a hint of 20 waits 12 seconds and no
                // hint waits 4.
                delayMs = (serverHint.coerceIn(3, 12)) * 1_000L
                // Progress counts settled jobs, whether they succeeded or failed.
                onProgress(total - pending.size, total)
            }
        } catch (cancelled: CancellationException) {
            withContext(NonCancellable) { cancelJobs(pending.toList(), settings) }
            throw cancelled
        }
        // Slots never settled by a terminal state, as after the 45-failure exit, receive
        // lastError.
        return results.map { it ?: Result.failure(lastError) }
    }

    private suspend fun executeWithRetry(client: OkHttpClient, request: Request): String {
        // Waits before the first, second and third retry of a plain I/O failure; a fourth such
        // failure is final.
        val delays = longArrayOf(2_000, 5_000, 10_000)
        var attempt = 0
        // Timeouts are counted apart from other I/O errors and do not use up the delays above: the
        // first timeout is retried after 2 seconds and the second one ends the call.
        var timeouts = 0
        while (true) {
            // Stops before issuing a new attempt if the caller was cancelled during the previous
            // delay.
            coroutineContext.ensureActive()
            val call = client.newCall(request)
            // Abort the HTTP call when the caller's job is cancelled.
            val cancelRegistration = coroutineContext[Job]?.invokeOnCompletion { cause ->
                if (cause != null) call.cancel()
            }
            try {
                return call.execute().use { response ->
                    val bodyString = response.body?.string().orEmpty()
                    when {
                        // Server errors are thrown as IOException so they take the retry path,
                        // while other non-2xx statuses throw IllegalStateException, which is not
                        // caught here and fails at once.
                        response.code >= 500 -> throw IOException("HTTP ${response.code} ${bodyString.take(160)}")
                        !response.isSuccessful -> throw IllegalStateException("${response.code} ${bodyString.take(200)}")
                        else -> bodyString
                    }
                }
            } catch (error: InterruptedIOException) {
                // Timeouts get a single retry after a short pause.
                timeouts++
                if (timeouts >= 2) throw IllegalStateException("连接 LLM 服务多次失败（可能是网关超时、网络不稳定，或服务正在冷启动，已自动重试）：${error.message}")
                delay(2_000)
            } catch (error: IOException) {
                if (attempt >= delays.size) throw IllegalStateException("连接 LLM 服务多次失败（可能是网关超时、网络不稳定，或服务正在冷启动，已自动重试）：${error.message}")
                delay(delays[attempt])
                attempt++
            } finally {
                // Removes this attempt's cancellation handler so handlers do not pile up on the
                // job across retries.
                cancelRegistration?.dispose()
            }
        }
    }

    /**
     * Surrounding whitespace is trimmed so it does not end up in the Authorization header.
     */
    private fun llmAuthToken(settings: AIServiceSettings): String =
        settings.effectiveLlmApiKey().trim()

    private fun chatBaseUrl(settings: AIServiceSettings): String {
        // A base of host/ becomes host/v1, and host/v1/ stays host/v1.
        val base = settings.effectiveLlmBaseUrl().trim().trimEnd('/')
        return if (!base.endsWith("/v1")) base + "/v1" else base
    }

    private fun jobBaseUrl(settings: AIServiceSettings): String {
        // Strips a trailing /v1, because the job endpoints live under the root: host/v1/ becomes
        // host.
        val base = settings.effectiveLlmBaseUrl().trim().trimEnd('/')
        return if (base.endsWith("/v1")) base.removeSuffix("/v1") else base
    }

    private fun parseContent(bodyString: String): String {
        // Requires a choices array with at least one element whose first entry has a message
        // object; a missing content field yields an empty string.
        val root = JSONObject(bodyString)
        val choices = root.optJSONArray("choices") ?: throw IllegalStateException("")
        if (choices.length() == 0) throw IllegalStateException("LLM 返回结果为空")
        val message = choices.getJSONObject(0).optJSONObject("message")
            ?: throw IllegalStateException("")
        return message.optString("content")
    }

    /** 从文本中宽松地提取 JSON：剥离代码围栏，取出第一个对象或数组。 */
    fun extractJson(text: String): String {
        // Example: a reply fenced as ```json with {"a":1} inside yields {"a":1}, and "Answer:
        // [1,2] ok" yields [1,2]; text with no brace or bracket comes back trimmed but otherwise
        // unchanged.
        var t = text.trim()
        if (t.startsWith("```")) {
            t = t.removePrefix("```")
            // Drops a "json" language tag after the opening fence, matched without regard to case.
            if (t.startsWith("json", ignoreCase = true)) t = t.substring(4)
            val end = t.lastIndexOf("```")
            if (end >= 0) t = t.substring(0, end)
            t = t.trim()
        }
        val firstBrace = t.indexOf('{')
        val firstBracket = t.indexOf('[')
        // The slice starts at the earlier of the first { or [ and ends at the later of the last }
        // or ], regardless of whether the two characters match in kind.
        val start = when {
            firstBrace < 0 -> firstBracket
            firstBracket < 0 -> firstBrace
            else -> minOf(firstBrace, firstBracket)
        }
        if (start < 0) return t
        val endObj = t.lastIndexOf('}')
        val endArr = t.lastIndexOf(']')
        val end = maxOf(endObj, endArr)
        // If no closing character follows the start, the trimmed text is returned as is.
        if (end < start) return t
        return t.substring(start, end + 1).trim()
    }

    private fun JSONObject.optNullableDouble(name: String): Double? =
        if (has(name) && !isNull(name)) optDouble(name) else null

    private fun JSONObject.optNullableInt(name: String): Int? =
        if (has(name) && !isNull(name)) optInt(name) else null
}
