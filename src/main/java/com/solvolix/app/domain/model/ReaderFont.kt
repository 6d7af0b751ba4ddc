package com.solvolix.app.domain.model

/**
 * Typefaces the user can choose for reader body text.
 */
enum class ReaderFont {
    /**
     * DEFAULT is declared first, so its ordinal is zero. Reordering changes ordinals.
     */
    DEFAULT,
    SONG,
    HEI,
    KAI,
    MONOSPACE,
}
