/*
 * Test state: idle, running, or finished with a success or error message.
 */
package com.solvolix.app.ui.settings

sealed class TestStatus {
    object Idle : TestStatus()
    object Testing : TestStatus()
    data class Success(val message: String) : TestStatus()
    data class Error(val message: String) : TestStatus()
}
