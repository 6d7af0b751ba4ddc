/*
 * Provides the dispose side of a DisposableEffect that removes the keep-screen-on window flag.
 */
package com.solvolix.app.ui.reader

/** 离开阅读器时清除 FLAG_KEEP_SCREEN_ON，屏幕可正常息屏 */
class ScreenKeepOnDisposable(private val activity: android.app.Activity?) : androidx.compose.runtime.DisposableEffectResult {
    /**
     * If the activity or its window is null, dispose does nothing.
     */
    override fun dispose() { activity?.window?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
}
