/*
 * Renders a card's status badge as one Text, using the caller's string and color with the theme's
 * labelMedium style.
 */
package com.solvolix.app.ui.characterlibrary

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * 卡片状态徽标文案。
 */
@Composable
internal fun CharacterCardBadgeText(
  badgeText: String,
  badgeColor: Color,
) {
  // Padding sits on the Text itself, adding 8dp per side horizontally and 2dp vertically to the
  // label's size.
  Text(
    modifier = Modifier
      .padding(horizontal = 8.dp, vertical = 2.dp),
    text     = badgeText,
    style    = MaterialTheme.typography.labelMedium,
    color    = badgeColor,
  )
}
