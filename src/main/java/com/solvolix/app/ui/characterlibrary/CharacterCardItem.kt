/*
 * Draws one lazy-list thumbnail, looking up the image by index and wrapping the click callback in
 * a remembered CharacterImageClick.
 */
package com.solvolix.app.ui.characterlibrary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.solvolix.app.domain.model.CharacterImage

@Composable
fun LazyItemScope.CharacterCardItem(
  index: Int,
  items: List<CharacterImage>,
  onImageClick: (String) -> Unit,
) {
  // index must be within items, or this lookup throws.
  val image = items[index]
  CharacterImageThumb(
    image   = image,
    onClick = remember(onImageClick, image) {
       CharacterImageClick(onImageClick, image)
    },
  )
}
