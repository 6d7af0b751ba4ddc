/*
 * Turns the current update state into at most one dialog, so the caller only has to recompose with
 * a new AppUpdateState. User actions go back through the three callbacks, and no state is kept
 * here. Available gets its own custom dialog. Checking and Error appear only for a manual check,
 * and every other non-idle state uses a standard AlertDialog. formatFileSize sits apart from the
 * dialogs.
 */
package com.solvolix.app.ui.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.solvolix.app.data.update.AppUpdateInfo
import com.solvolix.app.data.update.AppUpdateState
import java.io.File
import java.util.Locale

@Composable
fun AppUpdateDialog(
    state: AppUpdateState,
    onDownload: (AppUpdateInfo) -> Unit,
    onInstall: (AppUpdateInfo, File) -> Unit,
    onDismiss: () -> Unit
) {
    // The when covers each AppUpdateState subtype, and Idle draws nothing, so the caller can pass
    // the state unconditionally.
    when (state) {
        is AppUpdateState.Idle -> Unit
        is AppUpdateState.Checking -> {
            // Background checks show nothing while running. A manual check gets a dialog with no
            // buttons and an empty onDismissRequest, so back presses and outside taps cannot close
            // it. It goes away only when the state leaves Checking.
            if (state.manual) {
                AlertDialog(
                    onDismissRequest = {},
                    confirmButton = {},
                    title = { Text("检查更新") },
                    text = { Text("正在检查是否有新版本") }
                )
            }
        }
        is AppUpdateState.Available -> NewVersionDialog(
            info = state.info,
            onDownload = { onDownload(state.info) },
            onDismiss = onDismiss
        )
        is AppUpdateState.Downloading -> AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                TextButton(onClick = onDismiss) { Text("后台下载") }
            },
            title = { Text("下载 ${state.info.versionName}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Progress is read as a percentage and scaled to the indicator's 0 to 1 range,
                    // so a progress of 45 draws the bar at 0.45 and the label reads "45%".
                    LinearProgressIndicator(
                        progress = state.progress / 100f,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // Both the outside tap and the background-download button call onDismiss. What
                    // happens to the download after that is up to the caller.
                    Text("${state.progress}% · 可收起到后台继续下载")
                }
            }
        )
        is AppUpdateState.ReadyToInstall -> AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                TextButton(onClick = { onInstall(state.info, state.file) }) { Text("安装") }
            },
            dismissButton = {
                TextButton(onClick = onDismiss) { Text("稍后") }
            },
            title = { Text("安装更新") },
            text = { Text("安装包已下载完成。继续安装时，系统可能会提示卸载后重新安装以完成更新。") }
        )
        is AppUpdateState.InstallPermissionRequired -> AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                TextButton(onClick = { onInstall(state.info, state.file) }) { Text("去授权") }
            },
            dismissButton = {
                TextButton(onClick = onDismiss) { Text("取消") }
            },
            title = { Text("允许安装更新") },
            text = { Text("需要允许安装未知来源应用后继续更新。") }
        )
        is AppUpdateState.UpToDate -> AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                TextButton(onClick = onDismiss) { Text("好") }
            },
            title = { Text("已经是最新版本") },
            text = { Text("当前版本 ${state.versionName}") }
        )
        is AppUpdateState.Error -> {
            // A failed background check stays silent, and only a manual check shows the message.
            if (state.manual) {
                AlertDialog(
                    onDismissRequest = onDismiss,
                    confirmButton = {
                        TextButton(onClick = onDismiss) { Text("知道了") }
                    },
                    title = { Text("检查更新失败") },
                    text = { Text(state.message, modifier = Modifier.padding(top = 4.dp)) }
                )
            }
        }
    }
}

@Composable
private fun NewVersionDialog(
    info: AppUpdateInfo,
    onDownload: () -> Unit,
    onDismiss: () -> Unit
) {
    // Unlike the other states, this uses a bare Dialog with its own Surface, so the layout and
    // buttons below are built by hand.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = true
        )
    ) {
        // fillMaxWidth comes before widthIn, so the surface takes the dialog's width but never
        // more than 520 dp.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = 520.dp),
            shape = RoundedCornerShape(8.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 6.dp,
            shadowElevation = 12.dp
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text("发现新版本", style = MaterialTheme.typography.titleLarge)
                Text("版本 ${info.versionName}")
                // spacedBy with End alignment keeps the two buttons 8 dp apart and pushes them to
                // the right edge.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, androidx.compose.ui.Alignment.End)
                ) {
                    TextButton(onClick = onDismiss) { Text("稍后") }
                    Button(onClick = onDownload) { Text("下载") }
                }
            }
        }
    }
}

private fun formatFileSize(bytes: Long): String {
    // Dividing by 1024 twice gives binary megabytes, so 5,242,880 bytes becomes 5.0.
    val mb = bytes / 1024.0 / 1024.0
    // Locale.US forces a dot as the decimal separator on every device locale, and %.1f rounds to
    // one decimal, so 1,500,000 bytes prints "1.4 MB".
    return String.format(Locale.US, "%.1f MB", mb)
}
