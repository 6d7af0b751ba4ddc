/*
 * Checks remote JSON manifests for a newer build, downloads the APK through the system
 * DownloadManager, verifies it and opens the package installer, publishing every step as an
 * AppUpdateState on one StateFlow. checkForUpdates goes through Checking to Available, UpToDate,
 * Idle or Error. download enqueues the file and saves its id, manifest and path in
 * SharedPreferences, so restorePendingDownload (run from init) can resume tracking in a new
 * process. monitorDownload polls until the download ends, then verifyDownloadedFile checks size,
 * SHA-256, package name, version and signers before ReadyToInstall. requestInstall and
 * onHostResumed handle the round trip through the unknown-sources settings screen.
 */
package com.solvolix.app.data.update

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import com.solvolix.app.BuildConfig
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

@Singleton
class AppUpdateManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val httpClient: OkHttpClient
) {
    private val _state = MutableStateFlow<AppUpdateState>(AppUpdateState.Idle)
    val state: StateFlow<AppUpdateState> = _state.asStateFlow()
    /**
     * The SupervisorJob keeps one failing coroutine from cancelling the others, and nothing here
     * cancels the scope, so its work lasts as long as this singleton.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val downloadManager =
        context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    private val prefs = context.getSharedPreferences("app_update", Context.MODE_PRIVATE)
    /**
     * Only the first automatic check of this instance runs. The flag is set before the request, so
     * a failed automatic check is not retried, while manual checks always run.
     */
    private var checkedAutomatically = false
    /**
     * When true, monitorDownload keeps polling but stops publishing Downloading progress, so a
     * dismissed download stays hidden. Its success or failure state is still published.
     */
    private var downloadUiHidden = false
    init { restorePendingDownload() }
    /**
     * The manual flag decides what the user sees: an automatic check ends in Available or a silent
     * Idle, and a manual one also reports UpToDate or Error. Checks are skipped during a download
     * so they don't replace its progress state.
     */
    fun checkForUpdates(manual: Boolean = false) {
        if (!manual && checkedAutomatically) return
        if (_state.value is AppUpdateState.Downloading) return
        if (!manual) checkedAutomatically = true
        scope.launch {
            _state.value = AppUpdateState.Checking(manual)
            runCatching { fetchManifest() }.onSuccess { info ->
                _state.value = when {
                    // Example: a manifest versionCode of 42 against an installed 41 gives
                    // Available. With 41, the result is UpToDate for a manual check and Idle
                    // otherwise.
                    info.versionCode > BuildConfig.VERSION_CODE -> AppUpdateState.Available(info)
                    manual -> AppUpdateState.UpToDate(BuildConfig.VERSION_NAME)
                    else -> AppUpdateState.Idle
                }
            }.onFailure { error ->
                _state.value = if (manual) AppUpdateState.Error(error.friendlyUpdateError(), true)
                else AppUpdateState.Idle
            }
        }
    }

    fun download(info: AppUpdateInfo) {
        if (_state.value is AppUpdateState.Downloading) return
        // A download hidden by dismiss is still pending: show its progress again rather than start another.
        if (prefs.getLong(KEY_DOWNLOAD_ID, -1L) >= 0L) { downloadUiHidden = false; return }
        // A fresh download always starts visible, even if an earlier one was dismissed.
        downloadUiHidden = false
        val updateDir = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), UPDATE_DIR)
            .apply { mkdirs() }
        val targetFile = File(updateDir, "BookReader-${info.versionName}.apk")
        // A leftover file with this name is removed so the stored path refers to this download's
        // output only.
        if (targetFile.exists()) targetFile.delete()
        // The destination below rebuilds the same Downloads/updates path as targetFile, so the
        // path persisted below and the later verification point at the file DownloadManager
        // writes.
        val request = DownloadManager.Request(info.apkUrl.toUri())
            .setTitle("看山阅读 ${info.versionName}")
            .setDescription("正在下载新版本")
            .setMimeType(APK_MIME)
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)
            .setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            )
            .setDestinationInExternalFilesDir(
                context,
                Environment.DIRECTORY_DOWNLOADS,
                "$UPDATE_DIR/${targetFile.name}"
            )
        val downloadId = downloadManager.enqueue(request)
        // The id, manifest and path are saved before monitoring starts. If the process dies,
        // restorePendingDownload can pick the download up from these three keys.
        prefs.edit()
            .putLong(KEY_DOWNLOAD_ID, downloadId)
            .putString(KEY_UPDATE_INFO, info.toJson().toString())
            .putString(KEY_DOWNLOAD_FILE, targetFile.absolutePath)
            .apply()
        _state.value = AppUpdateState.Downloading(info, 0)
        monitorDownload(downloadId, info, targetFile)
    }

    fun requestInstall(info: AppUpdateInfo, file: File) {
        if (!file.exists()) {
            _state.value = AppUpdateState.Error("更新包不存在，请重新下载", true)
            return
        }
        // From Android 8, installing APKs needs a per-app permission. The state is parked in
        // InstallPermissionRequired so onHostResumed can go on when the user comes back from
        // settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !context.packageManager.canRequestPackageInstalls()
        ) {
            _state.value = AppUpdateState.InstallPermissionRequired(info, file)
            context.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    "package:${context.packageName}".toUri()
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            return
        }
        // getUriForFile needs a FileProvider registered under this authority that covers the
        // updates folder, or it throws.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file
        )
        context.startActivity(
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, APK_MIME)
                // NEW_TASK is needed because this context is the application context, and the read
                // grant lets the installer open the content URI.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        )
    }

    /**
     * This only acts in InstallPermissionRequired. If the permission is still missing the state
     * stays as it is. Otherwise it moves to ReadyToInstall, and the install itself still waits for
     * another requestInstall call.
     */
    fun onHostResumed() {
        val paused = _state.value as? AppUpdateState.InstallPermissionRequired ?: return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            context.packageManager.canRequestPackageInstalls()
        ) {
            _state.value = AppUpdateState.ReadyToInstall(paused.info, paused.file)
        }
    }

    /**
     * Only the UI is reset. The DownloadManager job keeps running, and a later download call just
     * shows it again.
     */
    fun dismiss() {
        if (_state.value is AppUpdateState.Downloading) downloadUiHidden = true
        _state.value = AppUpdateState.Idle
    }

    /**
     * Tries each URL in order and returns the first manifest that downloads and validates. If
     * every URL fails, the error from the last one tried is thrown.
     */
    private suspend fun fetchManifest(): AppUpdateInfo = withContext(Dispatchers.IO) {
        val manifestUrls = listOf(
            "https://primary-updates.example/bookreader/update.json",
            "https://mirror-updates.example/reader/update.json"
        )
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()

        var lastError: Throwable? = null
        for (manifestUrl in manifestUrls) {
            runCatching {
                fetchManifest(manifestUrl)
            }.onSuccess { return@withContext it }
                .onFailure { error ->
                    lastError?.addSuppressed(error)
                    lastError = error
                }
        }

        // The IOException only applies when no URL is left after filtering out blank entries.
        throw lastError ?: IOException("更新服务暂时不可用")
    }

    private fun fetchManifest(url: String): AppUpdateInfo {
        val request = Request.Builder()
            .url(url)
            .cacheControl(CacheControl.Builder().noCache().build())
            .header("Accept", "application/json")
            .build()
        // The derived client adds tighter timeouts. callTimeout limits the whole call to 30
        // seconds, whatever the connect and read phases take.
        val client = httpClient.newBuilder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .build()
        // The body is read before the status check, and use closes the response on both paths. A
        // non-2xx reply throws IllegalStateException, whose message friendlyUpdateError shows as
        // is.
        val json = client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            check(response.isSuccessful) { "更新服务返回 HTTP ${response.code}" }
            JSONObject(body)
        }
        val info = AppUpdateInfo.fromJson(json)
        // Each require throws IllegalArgumentException, so a manifest that fails validation makes
        // the outer loop fall through to the next URL.
        require(isTrustedApkUrl(info.apkUrl)) { "更新包地址不受信任" }
        // 64 hex characters are the 32 bytes of a SHA-256 digest.
        require(info.sha256.matches(Regex("[0-9a-fA-F]{64}"))) { "更新清单缺少有效校验值" }
        return info
    }

    // Plain http is only accepted for known hosts and release APK paths.
    private fun isTrustedApkUrl(url: String): Boolean {
        val apkUri = url.toUri()
        // https is accepted for any host, and the host and path rules below apply to http only.
        if (apkUri.scheme == "https") return true
        if (apkUri.scheme != "http") return false
        val host = apkUri.host?.lowercase(Locale.ROOT) ?: return false
        if (host !in FENGZHU_UPDATE_HOSTS) return false
        return apkUri.path.orEmpty().startsWith("/reader/BookReader-") &&
            apkUri.path.orEmpty().endsWith(".apk")
    }

    /**
     * OkHttp's connection and timeout failures are IOExceptions and get the network message.
     * Validation and HTTP errors carry their own message, which is shown as it is.
     */
    private fun Throwable.friendlyUpdateError(): String {
        val text = message.orEmpty()
        return when {
            this is IOException || text.contains("connection reset", ignoreCase = true) ||
                text.contains("timeout", ignoreCase = true) -> "无法连接更新服务，请检查网络后重试"
            text.isNotBlank() -> text
            else -> "检查更新失败"
        }
    }

    private fun restorePendingDownload() {
        val downloadId = prefs.getLong(KEY_DOWNLOAD_ID, -1L)
        val updateJson = prefs.getString(KEY_UPDATE_INFO, null)
        val path = prefs.getString(KEY_DOWNLOAD_FILE, null)
        // If any of the three keys is missing, or the stored manifest no longer parses, it returns
        // without monitoring anything.
        if (downloadId < 0L || updateJson.isNullOrBlank() || path.isNullOrBlank()) return
        val info = runCatching { AppUpdateInfo.fromJson(JSONObject(updateJson)) }.getOrNull()
            ?: return
        monitorDownload(downloadId, info, File(path))
    }

    private fun monitorDownload(downloadId: Long, info: AppUpdateInfo, file: File) {
        scope.launch {
            // Polls the download's row every 700 ms and stops only on a successful or failed
            // status.
            while (true) {
                val snapshot = downloadManager.query(
                    DownloadManager.Query().setFilterById(downloadId)
                ).use { cursor ->
                    if (!cursor.moveToFirst()) {
                        return@use DownloadSnapshot(DownloadManager.STATUS_FAILED, 0, 0, 0)
                    }
                    DownloadSnapshot(
                        status = cursor.getInt(
                            cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
                        ),
                        downloaded = cursor.getLong(
                            cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                        ),
                        total = cursor.getLong(
                            cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                        ),
                        reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
                    )
                }
                // Pending, running and paused statuses fall through to the progress report.
                when (snapshot.status) {
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        // Saved keys are cleared before verification, so a restart never resumes a
                        // download that has already ended.
                        clearPendingDownload()
                        verifyDownloadedFile(info, file)
                        return@launch
                    }
                    DownloadManager.STATUS_FAILED -> {
                        clearPendingDownload()
                        _state.value = AppUpdateState.Error(
                            "下载更新失败（${snapshot.reason}）",
                            true
                        )
                        return@launch
                    }
                }
                // Example: 5,242,880 of 10,485,760 bytes gives 50. The value is capped at 99
                // because 100 is shown only by ReadyToInstall, and an unknown total (not above
                // zero) reports 0.
                val progress = if (snapshot.total > 0) {
                    (snapshot.downloaded * 100 / snapshot.total).toInt().coerceIn(0, 99)
                } else {
                    0
                }
                if (!downloadUiHidden) _state.value = AppUpdateState.Downloading(info, progress)
                delay(700)
            }
        }
    }

    /**
     * Cheap checks come first: existence and length, then the manifest size (skipped when it is
     * zero or less), then the full hash, then package identity. Each rejection publishes a
     * retryable Error.
     */
    private suspend fun verifyDownloadedFile(info: AppUpdateInfo, file: File) = withContext(Dispatchers.IO) {
        if (!file.exists() || file.length() == 0L) {
            _state.value = AppUpdateState.Error("更新包下载不完整", true)
            return@withContext
        }
        if (info.sizeBytes > 0 && file.length() != info.sizeBytes) {
            file.delete()
            _state.value = AppUpdateState.Error("更新包大小校验失败，请重新下载", true)
            return@withContext
        }
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // The digest becomes lowercase hex, and the comparison ignores case so an uppercase
        // manifest value still matches.
        val actualSha256 = digest.digest().joinToString("") { "%02x".format(it) }
        if (!actualSha256.equals(info.sha256, ignoreCase = true)) {
            file.delete()
            _state.value = AppUpdateState.Error("更新包安全校验失败，文件已删除", true)
            return@withContext
        }
        validateApkIdentity(info, file)?.let { message ->
            file.delete()
            _state.value = AppUpdateState.Error(message, true)
            return@withContext
        }
        _state.value = AppUpdateState.ReadyToInstall(info, file)
    }

    /**
     * Returns null when the archive matches this app, or else the message to show. The caller then
     * deletes the file.
     */
    private fun validateApkIdentity(info: AppUpdateInfo, file: File): String? {
        val packageManager = context.packageManager
        val archiveFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }
        val archive = packageManager.getPackageArchiveInfo(file.absolutePath, archiveFlags)
            ?: return "无法识别更新包，文件已删除"
        if (archive.packageName != context.packageName) return "更新包应用标识不一致，文件已删除"

        val archiveVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            archive.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            archive.versionCode.toLong()
        }
        // The archive's own version must equal the manifest's and be newer than the installed
        // build. A manifest claiming a higher versionCode than the APK holds is rejected.
        if (archiveVersionCode != info.versionCode.toLong() ||
            archiveVersionCode <= BuildConfig.VERSION_CODE
        ) {
            return "更新包版本与更新清单不一致，文件已删除"
        }
        val current = packageManager.getPackageInfo(context.packageName, archiveFlags)
        val currentCertificates = current.signingCertificates()
        // If the first query reports no signers for the archive, it is read again with
        // GET_SIGNATURES.
        val archiveCertificates = archive.signingCertificates().ifEmpty {
            packageManager.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_SIGNATURES)
                ?.signingCertificates()
                .orEmpty()
        }
        // An empty set on either side is rejected, so two empty sets never count as a match. Both
        // sets must be exactly equal.
        if (currentCertificates.isEmpty() || archiveCertificates.isEmpty() ||
            currentCertificates != archiveCertificates) {
            return "更新包签名不一致，文件已删除"
        }
        return null
    }

    /**
     * Reduces signers to a set of SHA-256 hex strings, so order and duplicates don't affect the
     * comparison. Content signers are read on Android 9 and later.
     */
    private fun PackageInfo.signingCertificates(): Set<String> {
        val contentSigners = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            signingInfo?.apkContentsSigners.orEmpty()
        } else {
            emptyArray<Signature>()
        }
        // Fall back to the legacy signatures when no content signers are reported.
        val signers = contentSigners.ifEmpty {
            @Suppress("DEPRECATION")
            signatures.orEmpty()
        }
        return signers.mapTo(mutableSetOf()) { signature ->
            MessageDigest.getInstance("SHA-256")
                .digest(signature.toByteArray())
                .joinToString("") { byte -> "%02x".format(byte) }
        }
    }

    private fun clearPendingDownload() {
        prefs.edit()
            .remove(KEY_DOWNLOAD_ID)
            .remove(KEY_UPDATE_INFO)
            .remove(KEY_DOWNLOAD_FILE)
            .apply()
    }

    /**
     * One poll's read of the download row. reason is only shown in the failure message.
     */
    private data class DownloadSnapshot(
        val status: Int,
        val downloaded: Long,
        val total: Long,
        val reason: Int
    )

    companion object {
        /**
         * Hosts allowed to serve APKs over plain http in isTrustedApkUrl. They are compared after
         * lowercasing.
         */
        private val FENGZHU_UPDATE_HOSTS = setOf("mirror-updates.example", "fallback-updates.example")
        private const val APK_MIME = "application/vnd.android.package-archive"
        private const val UPDATE_DIR = "updates"
        private const val KEY_DOWNLOAD_ID = "download_id"
        private const val KEY_UPDATE_INFO = "update_info"
        private const val KEY_DOWNLOAD_FILE = "download_file"
    }
}
