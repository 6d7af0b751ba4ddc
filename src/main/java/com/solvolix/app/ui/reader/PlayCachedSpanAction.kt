/*
 * Binds a fixed index to onPlayCachedSpan as a no-argument callback.
 */
package com.solvolix.app.ui.reader

internal class PlayCachedSpanAction(
    private val onPlayCachedSpan: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() =
        onPlayCachedSpan(index)
}
