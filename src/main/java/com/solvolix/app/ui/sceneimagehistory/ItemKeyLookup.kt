/*
 * Turns a lazy-list index into a key by applying the key function to the item at that index.
 */
package com.solvolix.app.ui.sceneimagehistory

import com.solvolix.app.domain.model.SceneImage

internal class ItemKeyLookup(
    private val key: (SceneImage) -> Any,
    private val items: List<SceneImage>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
