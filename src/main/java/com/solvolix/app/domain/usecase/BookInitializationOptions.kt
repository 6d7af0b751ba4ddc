/*
 * Holds three on/off choices, all enabled by default, and derives how many are on.
 */
package com.solvolix.app.domain.usecase

data class BookInitializationOptions(
    val analyzeBook: Boolean = true,
    val generateCovers: Boolean = true,
    val generateCharacterImages: Boolean = true
) {
    /**
     * Counts true flags: turning only covers off gives 2, and all off gives 0, so hasSelection is
     * false.
     */
    val selectedCount: Int
        get() = listOf(analyzeBook, generateCovers, generateCharacterImages).count { it }

    val hasSelection: Boolean
        get() = selectedCount > 0
}
