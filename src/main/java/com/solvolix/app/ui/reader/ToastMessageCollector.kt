/*
 * Turns each message from a flow into a short Android toast, using the given context.
 */
package com.solvolix.app.ui.reader

import kotlinx.coroutines.flow.FlowCollector

/** 收集消息并以 Toast 显示 */
internal class ToastMessageCollector(private val context: android.content.Context) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Each emission creates a separate toast, so messages that arrive quickly are queued one
        // after another.
        android.widget.Toast.makeText(context, value, android.widget.Toast.LENGTH_SHORT).show()
    }
}
