/*
 * Picks the label for a card's portrait-generation action from the action state and shows it as
 * Text in a Row.
 */
package com.solvolix.app.ui.characterlibrary

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.solvolix.app.domain.model.CharacterImage
import com.solvolix.app.service.ActState

@Composable
internal fun RowScope.CharacterCardImageStateText(
  imageState: ActState,
  images: List<CharacterImage>,
) {
  Text(
    when (imageState) {
      ActState.RUNNING -> "生成中…"
      ActState.QUEUED  -> "已排队…"
      // When idle, an empty images list means there is nothing to regenerate, so the
      // first-generation label is shown.
      ActState.IDLE    -> if (images.isEmpty()) "生成立绘" else "重新生成立绘"
    }
  )
}
