/*
 * Callback that stores a chosen image path into the shared preview state, so readers of that state
 * recompose.
 */
package com.solvolix.app.ui.characterlibrary

import androidx.compose.runtime.MutableState

internal class CharacterPreviewImageSetter(
    private val previewImagePath: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(path: String) {
        previewImagePath.value = path
    }
}
