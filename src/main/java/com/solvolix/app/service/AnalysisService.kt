/*
 * Runs as a started service that mirrors the job manager's state into notifications. Once
 * foreground, it collects the combined running and pending flows on the main thread. Each emission
 * either refreshes the single ongoing notification with title, message, queue size and progress,
 * or, when nothing runs and nothing waits, drops foreground and stops. A change of running job key
 * posts a separate completion notice built from the manager's outcomes map.
 */
package com.solvolix.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine

/**
 * 角色库分析前台服务。
 *
 *  - [onCreate] 中 startForeground，并 collect [MacJobManager] 的 running / pending，
 *    由 manager 驱动 ongoing 通知。
 *  - 任务切换后发独立 done 通知（成功 / 失败），结果写到通知正文。
 *  - 队列全部跑完后移除前台通知并停止服务。
 */
@AndroidEntryPoint(Service::class)
class AnalysisService : Hilt_AnalysisService() {

    /**
     * Set by Hilt during super.onCreate(), so it must not be read before that call.
     */
    @Inject lateinit var manager: MacJobManager

    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope; Main lets the
     * collector touch notifications and stop the service directly.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var collectJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        // If channel creation or startForeground throws, the service stops and returns before
        // launching the collector, so collectJob stays null.
        try {
            createChannel()
            startForeground(NOTIF_ID, buildNotif("正在处理…", null))
        } catch (e: Throwable) {
            stopSelf(); return
        }
        collectJob = scope.launch {
            // Starts null, so the first emission never posts a completion notice.
            var lastRunning: RunningJob? = null
            // combine emits once both flows have a value and again whenever either changes,
            // pairing the latest running job with the latest queue.
            combine(manager.running, manager.pending) { r, p -> r to p }.collect { (running, pending) ->
                // running 切换（含变 null）→ 发完成通知，给用户「刚才那件事干完了」的明确反馈
                val prev = lastRunning
                // Example: previous key A and new key B, or previous A and running null, post a
                // notice for A; A to A with only progress changed posts nothing.
                if (prev != null && (running == null || running.job.key != prev.job.key)) {
                    // 用 prev.job.title，running 此时可能是新任务或 null
                    val title = prev.job.title
                    // Read from the outcomes map as it stands now; if no entry exists, null is
                    // passed and no notice appears.
                    val outcome = manager.outcomes.value[prev.job.key]
                    postCompletionNotif(title, outcome)
                }
                lastRunning = running
                // Running null with one job still pending keeps the service and shows the queued
                // text; only null plus an empty queue stops it.
                if (running == null && pending.isEmpty()) {
                    // 全部跑完：dismiss ongoing 通知 + 停服务
                    stopForegroundCompat()
                    stopSelf()
                } else {
                    val text = buildString {
                        append(running?.job?.title ?: "排队中…")
                        // With title "X", message "step" and two pending, the text becomes "X ·
                        // step（还有 2 个排队）"; a null or blank message adds no suffix.
                        if (!running?.message.isNullOrBlank()) append(" · ${running?.message}")
                        if (pending.isNotEmpty()) append("（还有 ${pending.size} 个排队）")
                    }
                    updateNotif(text, running)
                }
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Sticky restart recreates the service after it is killed, and onCreate then resumes from the
     * manager's current state.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int =
        START_STICKY

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // Stops the collector so no notification updates run after destruction.
        collectJob?.cancel()
        super.onDestroy()
    }

    private fun stopForegroundCompat() {
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    private fun buildNotif(text: String, running: RunningJob?): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("角色库任务")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setSmallIcon(android.R.drawable.ic_menu_search)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .apply {
                // Determinate bar only for a positive total; done is clamped, so done 12 of 10
                // shows full and -1 shows empty.
                if (running != null && running.total > 0) {
                    setProgress(running.total, running.done.coerceIn(0, running.total), false)
                } else {
                    // Indeterminate bar covers both no running job and a total of zero.
                    setProgress(0, 0, true)
                }
            }
            .build()

    private fun updateNotif(text: String, running: RunningJob?) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Reposting under the same id replaces the foreground notification in place.
        nm.notify(NOTIF_ID, buildNotif(text, running))
    }

    /** 任务结束后发完成通知：标题是任务名，正文是结果摘要 / 失败原因 */
    private fun postCompletionNotif(title: String, outcome: JobOutcome?) {
        // A blank summary or message falls back to a default text after the mark.
        val text = when (outcome) {
            is JobOutcome.Done -> "✓ ${outcome.summary.ifBlank { "已完成" }}"
            is JobOutcome.Failed -> "✗ ${outcome.message.ifBlank { "未完成" }}"
            else -> return // 其他结果（含没有 outcome）不发通知
        }
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val notif = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setSmallIcon(android.R.drawable.ic_menu_search)
            .setAutoCancel(true)
            .build()
        // The fixed id means each completion notice replaces the previous one.
        nm.notify(DONE_NOTIF_ID, notif)
    }

    private fun createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(
                        CHANNEL_ID, "角色库分析",
                        NotificationManager.IMPORTANCE_LOW,
                    ),
                )
            }
        }
    }

    companion object {
        private const val CHANNEL_ID = "character_analysis"
        private const val NOTIF_ID = 4201
        /**
         * Separate from NOTIF_ID, so removing the foreground notification leaves the completion
         * notice visible.
         */
        private const val DONE_NOTIF_ID = 4202
    }
}
