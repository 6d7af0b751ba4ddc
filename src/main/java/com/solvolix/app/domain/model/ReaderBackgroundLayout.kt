package com.solvolix.app.domain.model

/**
 * User-selectable reading background layouts.
 */
enum class ReaderBackgroundLayout {
    /**
     * Declaration order fixes each constant's ordinal, so reordering changes ordinals.
     */
    MINIMAL,
    BORDER,
    SIDES,
    WASH,
}
