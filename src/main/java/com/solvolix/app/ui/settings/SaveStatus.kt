/*
 * Four save states; only Error carries a message for display.
 */
package com.solvolix.app.ui.settings

sealed class SaveStatus {
    object Idle : SaveStatus()
    object Saving : SaveStatus()
    object Success : SaveStatus()
    data class Error(val message: String) : SaveStatus()
}
