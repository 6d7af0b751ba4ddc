/*
 * Turns a lazy-list index into a content type by applying the given function to the item at that
 * index.
 */
package com.solvolix.app.ui.sceneimagehistory

import com.solvolix.app.domain.model.SceneImage

internal class ItemContentTypeLookup(
    private val contentType: (SceneImage) -> Any?,
    private val items: List<SceneImage>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
