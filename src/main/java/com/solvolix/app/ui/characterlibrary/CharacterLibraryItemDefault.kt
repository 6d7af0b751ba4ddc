package com.solvolix.app.ui.characterlibrary

// Default content type for list items: none.
object CharacterLibraryItemDefault : (Any?) -> Nothing? {
    /**
     * Every item maps to null, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
