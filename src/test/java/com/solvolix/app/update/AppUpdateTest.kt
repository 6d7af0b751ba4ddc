/*
 * Runs the app-update flow under Robolectric through the real AppUpdateManager and
 * LibraryActivity. Each test publishes a release or a manifest response on StandInNetworkModule's
 * server. It then lets the shelf's automatic check run, or calls checkForUpdates itself, and
 * asserts on the manager's state and the Compose dialog text. setUp records every state the
 * manager emits into seen, and automaticCheck reads that list to tell when a check began and
 * ended. The shadow DownloadManager only records requests, so finishDownload plays both the
 * download and the APK parsing by hand. tearDown resets the server's release and manifest, so no
 * test sees the previous one's.
 */
package com.solvolix.app.update

import android.app.Application
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.solvolix.app.data.update.AppUpdateManager
import com.solvolix.app.data.update.AppUpdateState
import com.solvolix.app.testing.StandInNetworkModule
import com.solvolix.app.ui.library.LibraryActivity
import dagger.hilt.android.testing.HiltAndroidRule
import dagger.hilt.android.testing.HiltAndroidTest
import dagger.hilt.android.testing.HiltTestApplication
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager

/** The shelf's update check, download and install, through the real manager and dialog against the stand-in. */
@HiltAndroidTest
@RunWith(RobolectricTestRunner::class)
@Config(application = HiltTestApplication::class)
class AppUpdateTest {

    /**
     * Order 0 makes Hilt's component ready before the order-1 compose rule launches
     * LibraryActivity, which needs injection on creation.
     */
    @get:Rule(order = 0)
    val hilt = HiltAndroidRule(this)

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<LibraryActivity>()

    @Inject lateinit var manager: AppUpdateManager
    @Inject lateinit var client: OkHttpClient

    private val server = StandInNetworkModule.server
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * The collector appends from whichever thread emits while waitUntil reads on the test thread,
     * so the list must tolerate concurrent reads and writes.
     */
    private val seen = CopyOnWriteArrayList<AppUpdateState>()
    /**
     * Unconfined runs the collector at once inside launch, so the StateFlow's current value is
     * recorded during setUp, before the activity's check can emit.
     */
    private val watcher = CoroutineScope(Dispatchers.Unconfined)
    /**
     * 6000 bytes, the same size the manifests in checkFailuresAreReportedOnlyWhenManual declare.
     */
    private val apk = ByteArray(6000) { (it * 31).toByte() }

    @Before
    fun setUp() {
        hilt.inject()
        // seen keeps every state in order. It is never cleared within a test, so automaticCheck's
        // membership test also matches states from earlier checks.
        watcher.launch { manager.state.collect { seen += it } }
    }

    @After
    fun tearDown() {
        watcher.cancel()
        server.setUpdateManifest(0, null)
        server.setUpdate(0, null, null)
    }

    private fun release(versionCode: Int, versionName: String) =
        server.setUpdate(versionCode, versionName, File(app.cacheDir, "release.apk").apply { writeBytes(apk) }.toPath())

    /** Lets the shelf's check (300 ms after it opens) run, and waits until it has finished. */
    private fun automaticCheck() {
        // Advancing the main looper's clock by 300 ms fires the check the shelf posts with that
        // delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // Both conditions are needed: Checking(false) proves the automatic check started, and a
        // non-Checking last state proves it ended. For example, Idle, Checking(false), Available
        // passes; so does Idle, Checking(false), Idle for a silent up-to-date result.
        compose.waitUntil(5_000) { AppUpdateState.Checking(false) in seen && seen.last() !is AppUpdateState.Checking }
    }

    private fun manualCheck(expected: String) {
        manager.checkForUpdates(manual = true)
        compose.waitUntil(5_000) { manager.state.value.let { it is AppUpdateState.UpToDate || it is AppUpdateState.Error } }
        compose.onNodeWithText(expected, substring = true).assertIsDisplayed()
        // Dismissing clears the result, so the next manualCheck in the same test waits on its own
        // outcome.
        manager.dismiss()
    }

    /** Offers 1.6.0 on the shelf and taps 下载; returns the request the (shadow) DownloadManager holds. */
    private fun startDownload(): ShadowDownloadManager.ShadowRequest {
        release(90, "1.6.0")
        automaticCheck()
        compose.onNodeWithText("下载").performClick()
        compose.waitUntil(5_000) { manager.state.value is AppUpdateState.Downloading }
        // The manager saves the enqueued id under app_update/download_id; the test reads it back
        // to find that request.
        val id = app.getSharedPreferences("app_update", 0).getLong("download_id", -1)
        val dm = app.getSystemService(DownloadManager::class.java)
        return Shadow.extract(shadowOf(dm).getRequest(id))
    }

    /**
     * The shadow DownloadManager fetches nothing: this fetches the file from the stand-in, writes it to the
     * request's destination and marks the request successful. PackageManager's shadow stands in for
     * parsing the APK: it reports the archive as this package at version 90, signed like the installed app.
     */
    private fun finishDownload(request: ShadowDownloadManager.ShadowRequest, tamper: Boolean = false): File {
        // The bytes come through the injected client from the URI the manager handed to
        // DownloadManager, so they are whatever the server serves for that release.
        val bytes = client.newCall(Request.Builder().url(request.uri.toString()).build()).execute().use { it.body!!.bytes() }
        // Changing one byte keeps the size at 6000 but changes the file's hash.
        if (tamper) bytes[0] = (bytes[0] + 1).toByte()
        val file = File(request.destination.path!!).apply { writeBytes(bytes) }
        // One Signature array is given both to the installed package and to the archive, so any
        // signature comparison between them matches.
        val signer = arrayOf(Signature("30820122"))
        val pm = shadowOf(app.packageManager)
        pm.getInternalMutablePackageInfo(app.packageName).signatures = signer
        pm.setPackageArchiveInfo(file.path, PackageInfo().apply {
            packageName = app.packageName; longVersionCode = 90; signatures = signer
        })
        // Until the status is successful the manager stays in Downloading, as
        // downloadShowsProgressVerifiesAndIsReadyToInstall shows.
        request.status = DownloadManager.STATUS_SUCCESSFUL
        return file
    }

    @Test
    fun checkOffersNewVersionOnTheShelf() {
        release(90, "1.6.0")
        automaticCheck()
        compose.onNodeWithText("发现新版本").assertIsDisplayed()
        compose.onNodeWithText("版本 1.6.0").assertIsDisplayed()
        compose.onNodeWithText("稍后").performClick()
        compose.onNodeWithText("发现新版本").assertDoesNotExist()
    }

    @Test
    fun upToDateIsSilentWhenAutomaticAndShownWhenManual() {
        // The automatic check ends back at Idle with no dialog, while the manual one shows the
        // current-version message naming 1.5.39.
        release(82, "1.5.39")
        automaticCheck()
        assertEquals(AppUpdateState.Idle, manager.state.value)
        compose.onNodeWithText("已经是最新版本").assertDoesNotExist()
        manualCheck("当前版本 1.5.39")
    }

    @Test
    fun checkFailuresAreReportedOnlyWhenManual() {
        // Status 0 with an empty body yields Idle when automatic and the connection error when
        // manual.
        server.setUpdateManifest(0, "")
        automaticCheck()
        assertEquals(AppUpdateState.Idle, manager.state.value)
        manualCheck("无法连接更新服务，请检查网络后重试")
        server.setUpdateManifest(503, "{}")
        manualCheck("更新服务返回 HTTP 503")
        val ok = "\"versionCode\":90,\"versionName\":\"1.6.0\",\"sizeBytes\":6000"
        // A sha256 of three characters is rejected as lacking a valid checksum.
        server.setUpdateManifest(200, "{$ok,\"apkUrl\":\"http://mirror-updates.example/reader/BookReader-1.6.0.apk\",\"sha256\":\"abc\"}")
        manualCheck("更新清单缺少有效校验值")
        // Here the hash has the full 64 characters, so only the APK's host is left to reject.
        server.setUpdateManifest(200, "{$ok,\"apkUrl\":\"http://elsewhere.example/BookReader-1.6.0.apk\",\"sha256\":\"${"a".repeat(64)}\"}")
        manualCheck("更新包地址不受信任")
    }

    @Test
    fun downloadShowsProgressVerifiesAndIsReadyToInstall() {
        val request = startDownload()
        request.totalSize = apk.size.toLong()
        // 3000 of 6000 bytes, which the manager reports as progress 50.
        request.bytesSoFar = apk.size / 2L
        compose.waitUntil(5_000) { (manager.state.value as? AppUpdateState.Downloading)?.progress == 50 }
        compose.onNodeWithText("50% · 可收起到后台继续下载").assertIsDisplayed()
        // A restarted process picks the pending download up from the saved id, manifest and path.
        val restarted = AppUpdateManager(app, client)
        compose.onNodeWithText("后台下载").performClick()
        compose.onNodeWithText("下载 1.6.0").assertDoesNotExist()
        // Downloading again while it runs in the background shows its progress instead of starting a second one.
        manager.checkForUpdates(manual = true)
        compose.waitUntil(5_000) { manager.state.value is AppUpdateState.Available }
        compose.onNodeWithText("下载").performClick()
        compose.waitUntil(5_000) { manager.state.value is AppUpdateState.Downloading }
        // Still one request after the second tap: the manager reattached to the running download
        // instead of enqueuing another.
        assertEquals(1, shadowOf(app.getSystemService(DownloadManager::class.java)).requestCount)
        val file = finishDownload(request)
        compose.waitUntil(5_000) { manager.state.value is AppUpdateState.ReadyToInstall }
        compose.onNodeWithText("安装更新").assertIsDisplayed()
        assertEquals(file, (manager.state.value as AppUpdateState.ReadyToInstall).file)
        // The same release (every key of the saved update_info) and file, verified by the restarted manager too.
        compose.waitUntil(5_000) { restarted.state.value is AppUpdateState.ReadyToInstall }
        // Equal ReadyToInstall states mean the restarted manager restored the same release info
        // and file.
        assertEquals(manager.state.value, restarted.state.value)
    }

    @Test
    fun downloadWhoseHashDiffersIsDeletedAndReported() {
        val file = finishDownload(startDownload(), tamper = true)
        compose.waitUntil(5_000) { manager.state.value is AppUpdateState.Error }
        compose.onNodeWithText("更新包安全校验失败，文件已删除").assertIsDisplayed()
        assertFalse(file.exists())
    }

    @Test
    fun installAsksForPermissionThenOpensInstaller() {
        val file = finishDownload(startDownload())
        compose.waitUntil(5_000) { manager.state.value is AppUpdateState.ReadyToInstall }
        val pm = shadowOf(app.packageManager)
        // With install permission denied, tapping install must lead to the settings screen instead
        // of the installer.
        pm.setCanRequestPackageInstalls(false)
        compose.onNodeWithText("安装").performClick()
        compose.onNodeWithText("允许安装更新").assertIsDisplayed()
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)
        // Back from settings with the permission granted: the shelf resumes and offers the install again.
        pm.setCanRequestPackageInstalls(true)
        // Stepping back through STARTED to RESUMED replays the activity's resume, as returning
        // from settings would.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.onNodeWithText("安装更新").assertIsDisplayed()
        compose.onNodeWithText("安装").performClick()
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The APK is exposed through the app's FileProvider under the updates path, and read
        // permission is granted, as the next assertion checks.
        assertEquals("content://${app.packageName}.fileprovider/updates/${file.name}", install.dataString)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
