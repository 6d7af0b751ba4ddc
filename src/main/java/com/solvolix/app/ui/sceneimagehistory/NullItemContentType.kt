/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.solvolix.app.ui.sceneimagehistory

internal object NullItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
