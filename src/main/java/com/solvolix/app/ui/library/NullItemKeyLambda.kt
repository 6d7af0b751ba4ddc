/*
 * Key function that ignores its item and always returns null.
 */
package com.solvolix.app.ui.library

object NullItemKeyLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
