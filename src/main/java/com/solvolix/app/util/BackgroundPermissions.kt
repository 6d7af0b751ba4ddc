package com.solvolix.app.util

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build

/** 后台任务（朗读、分析）需要的运行时权限。 */
object BackgroundPermissions {
    private const val REQUEST_NOTIFICATIONS = 1001

    /** Android 13 起通知需要运行时授权；未授权时请求一次，其余情况什么也不做。 */
    fun ensureNotificationPermission(activity: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return
        activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS)
    }
}
