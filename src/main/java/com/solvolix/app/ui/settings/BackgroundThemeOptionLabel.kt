/*
 * Draws the padded caption for one reader background option. The text color comes from the theme's
 * matchingColor, so the caption stays readable on the background that theme shows.
 */
package com.solvolix.app.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.solvolix.app.domain.model.BackgroundColor
import com.solvolix.app.domain.model.ReaderBackgroundTheme

internal class BackgroundThemeOptionLabel(
    private val theme: ReaderBackgroundTheme,
    private val label: String,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
            color = Color(
                if (theme.matchingColor == BackgroundColor.NIGHT) 0xFFF2F2F2 else 0xFF2A241D,
            ),
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
