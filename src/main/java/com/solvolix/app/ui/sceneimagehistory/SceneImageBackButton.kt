/*
 * Wraps a back-arrow icon button whose tap calls the supplied callback directly, with no extra
 * handling.
 */
package com.solvolix.app.ui.sceneimagehistory

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class SceneImageBackButton(
    private val onBackClick: () -> Unit
) {
    @Composable
    fun Content() {
        IconButton(
            onClick = onBackClick
        ) {
            // Accessibility services read this description string aloud.
            Icon(
                imageVector = Icons.Default.ArrowBack,
                contentDescription = "返回"
            )
        }
    }
}
