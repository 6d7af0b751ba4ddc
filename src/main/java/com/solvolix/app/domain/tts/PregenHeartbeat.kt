/*
 * Periodically reports pre-generation progress for one segment while its synthesis runs. The
 * elapsed-time cell and the done and failed counters are Ref holders shared with the caller.
 */
package com.solvolix.app.domain.tts

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * 预生成阶段的"心跳协程"：每 15 秒累加已耗时并刷新一次总进度。
 *
 * 每次等待前检查 [scope] 是否仍处于活动状态，已取消时退出。
 */
internal class PregenHeartbeat(
    private val elapsedSeconds: Ref.IntRef,
    private val onProgress: (Int, Int, String) -> Unit,
    private val total: Int,
    private val index: Int,
    private val preview: String,
    private val done: Ref.IntRef,
    private val failed: Ref.IntRef
) {
    suspend fun run(scope: CoroutineScope) {
        while (scope.isActive) {
            delay(15_000)
            // Elapsed time grows by the fixed step rather than being measured, so after three
            // ticks the message shows 45s; the first report appears only after the first 15 s
            // wait.
            elapsedSeconds.element += 15
            onProgress(
                TTSController.processedCount(done, failed, total),
                total,
                "段 ${index + 1}/$total 生成中 ${elapsedSeconds.element}s：$preview"
            )
        }
    }
}
