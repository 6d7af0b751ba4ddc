/*
 * Renders the text of a show/hide toggle: it reads showLlmApiKey during composition, so flipping
 * the state recomposes it between 隐藏 (true) and 显示 (false).
 */
package com.solvolix.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AiServiceSettingsVisibilityLabel(
    private val showLlmApiKey: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(if (showLlmApiKey.value) "隐藏" else "显示")
    }
}
