/*
 * Coroutine exception handler that logs each uncaught failure with its stack trace under the
 * SettingsViewModel tag; the caller passes in the context key.
 */
package com.solvolix.app.ui.settings

import android.util.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class PlayTestAudioExceptionHandler(key: CoroutineExceptionHandler.Key) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.e("SettingsViewModel", "播放测试音频协程异常", exception)
    }
}
