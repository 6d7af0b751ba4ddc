/*
 * Keeps read-aloud running as a foreground media-playback service. Its ongoing, low-importance
 * notification has one action, which sends ACTION_STOP back to this service. A stop intent stops
 * the shared TTSController and this service; any other start creates the channel if needed and
 * enters the foreground. Both paths return START_NOT_STICKY, so the system does not recreate the
 * service after killing it.
 */
package com.solvolix.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.solvolix.app.domain.tts.TTSController
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * 朗读前台服务：朗读期间保持进程在前台（退到后台也继续播放），通知里可停止朗读。
 * 由 [TTSController] 在开始朗读时启动、朗读结束时停止。
 */
@AndroidEntryPoint(Service::class)
class TTSPlaybackService : Hilt_TTSPlaybackService() {

    /**
     * Injected before onStartCommand runs; it is the singleton controller that starts and stops
     * this service.
     */
    @Inject lateinit var ttsController: TTSController

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Handled before startForeground, so a stop intent never posts the notification again.
        if (intent?.action == ACTION_STOP) {
            ttsController.stop()
            stopSelf()
            return START_NOT_STICKY
        }
        createChannel()
        // The controller starts this service with startForegroundService, so startForeground must
        // follow promptly. The channel is created first because the notification uses it.
        startForeground(NOTIF_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Removes the ongoing notification when the service ends, whether the controller stopped
        // it or the stop action did.
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    private fun buildNotification(): Notification {
        val stop = PendingIntent.getService(
            this, 0,
            Intent(this, TTSPlaybackService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("正在朗读")
            .setContentText("朗读进行中，可在阅读页暂停")
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(android.R.drawable.ic_media_pause, "停止朗读", stop)
            .build()
    }

    private fun createChannel() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "朗读", NotificationManager.IMPORTANCE_LOW)
            )
        }
    }

    companion object {
        const val CHANNEL_ID = "tts_playback"
        private const val NOTIF_ID = 4301
        const val ACTION_STOP = "com.solvolix.app.action.STOP_TTS"
    }
}
