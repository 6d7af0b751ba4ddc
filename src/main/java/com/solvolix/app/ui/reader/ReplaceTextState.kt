package com.solvolix.app.ui.reader

/**
 * Bulk text-replacement state for the currently loaded book.
 *
 * - [Idle]: no replacement in flight and no summary to show
 * - [Saving]: a replacement is in flight
 * - [Success]: the last replacement completed, [replacementCount] replacements made
 * - [Error]: the last replacement failed, [message] is the reason
 */
sealed interface ReplaceTextState {
    /**
     * Sealed, so a when over these four cases needs no else branch and breaks if one is added.
     */
    data object Idle : ReplaceTextState
    data object Saving : ReplaceTextState
    data class Success(val replacementCount: Int) : ReplaceTextState
    data class Error(val message: String) : ReplaceTextState
}
