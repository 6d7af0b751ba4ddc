/*
 * Enumerates five settings tabs, each pairing a Chinese display title with an outlined Material
 * icon; entries and ordinals follow declaration order.
 */
package com.solvolix.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Memory
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.VolumeUp
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Being internal, these tabs can only be referenced from within this module.
 */
internal enum class SettingsTab(val title: String, val icon: ImageVector) {
    READING("阅读", Icons.Outlined.MenuBook),
    LLM("大模型", Icons.Outlined.Memory),
    VOICE("语音", Icons.Outlined.VolumeUp),
    IMAGE("生图", Icons.Outlined.Image),
    APP("应用", Icons.Outlined.Info)
}
