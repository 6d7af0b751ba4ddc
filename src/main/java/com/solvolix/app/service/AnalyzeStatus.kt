/*
 * Idle is a singleton object, while the other three states each carry a message or a count.
 */
package com.solvolix.app.service

/** Статус длинной мак-AI-операции книги. */
sealed interface AnalyzeStatus {
    object Idle : AnalyzeStatus
    data class Running(val message: String) : AnalyzeStatus
    data class Done(val count: Int) : AnalyzeStatus
    data class Failed(val message: String) : AnalyzeStatus
}
