/*
 * Back navigation button: an IconButton that calls onBackClick and shows the auto-mirrored arrow,
 * which flips in right-to-left layouts.
 */
package com.solvolix.app.ui.characterlibrary

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun CharacterLibraryBackButton(
  onBackClick: () -> Unit
) {
  IconButton(
    onClick = onBackClick
  ) {
    // contentDescription is null, so the icon supplies no label of its own.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
  }
}
