/*
 * Pairs each reader background theme with one BackgroundColor. Several themes share a color:
 * BAMBOO_MOON, JIANGNAN_RAIN and LOTUS_SUMMER all map to JADE, so a color alone cannot identify a
 * theme.
 */
package com.solvolix.app.domain.model

/**
 * Curated reader background themes, each paired with a [matchingColor].
 */
enum class ReaderBackgroundTheme(val matchingColor: BackgroundColor) {
    NONE(BackgroundColor.WHITE),
    INK_MOUNTAINS(BackgroundColor.SEPIA),
    BAMBOO_MOON(BackgroundColor.JADE),
    HAITANG_SPRING(BackgroundColor.BLUSH),
    PINE_NIGHT(BackgroundColor.NIGHT),
    JIANGNAN_RAIN(BackgroundColor.JADE),
    LOTUS_SUMMER(BackgroundColor.JADE),
    PLUM_SNOW(BackgroundColor.WHITE),
    CLOUD_DAWN(BackgroundColor.BLUSH),
}
