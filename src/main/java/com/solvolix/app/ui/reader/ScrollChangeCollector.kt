/*
 * Forwards each scroll position from a flow to a plain callback.
 */
package com.solvolix.app.ui.reader

import kotlinx.coroutines.flow.FlowCollector

/** 把收集到的滚动位置转交给 onScrollChange */
internal class ScrollChangeCollector(private val onScrollChange: (Int) -> Unit) : FlowCollector<Int> {
    /**
     * The value passes through unchanged, and the call runs in the collecting coroutine.
     */
    override suspend fun emit(value: Int) { onScrollChange(value) }
}
