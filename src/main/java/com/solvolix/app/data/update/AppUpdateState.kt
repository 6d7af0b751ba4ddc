package com.solvolix.app.data.update

import java.io.File

/** What AppUpdateManager is doing; AppUpdateDialog shows one dialog per state. */
sealed class AppUpdateState {
    data object Idle : AppUpdateState()

    data class Checking(val manual: Boolean) : AppUpdateState()

    data class Available(val info: AppUpdateInfo) : AppUpdateState()

    /** [progress] is a percentage from 0 to 99 while the download runs. */
    data class Downloading(val info: AppUpdateInfo, val progress: Int) : AppUpdateState()

    data class ReadyToInstall(val info: AppUpdateInfo, val file: File) : AppUpdateState()

    data class InstallPermissionRequired(val info: AppUpdateInfo, val file: File) : AppUpdateState()

    data class UpToDate(val versionName: String) : AppUpdateState()

    data class Error(val message: String, val manual: Boolean) : AppUpdateState()
}
