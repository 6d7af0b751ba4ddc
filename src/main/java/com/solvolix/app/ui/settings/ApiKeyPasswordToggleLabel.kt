/*
 * Renders the text of a password toggle: it reads showPassword during composition, so changing
 * that state recomposes it between 隐藏 (true) and 显示 (false).
 */
package com.solvolix.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ApiKeyPasswordToggleLabel(
    private val showPassword: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(if (showPassword.value) "隐藏" else "显示")
    }
}
