/*
 * Maps the reader's stored style enums to what Compose and Android resources need: a FontFamily
 * for each reading font, an optional background drawable for each theme and a TextAlign for each
 * alignment. Each mapping is an exhaustive when, so adding an enum value without a branch fails to
 * compile.
 */
package com.solvolix.app.ui.reader

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import com.solvolix.app.R
import com.solvolix.app.domain.model.ReaderBackgroundTheme
import com.solvolix.app.domain.model.ReaderFont
import com.solvolix.app.domain.model.ReaderTextAlignment

/** 阅读字体对应的字体族：宋体、黑体、楷体取自 res/font。 */
fun ReaderFont.toFontFamily(): FontFamily = when (this) {
    ReaderFont.DEFAULT -> FontFamily.Default
    // Song, Hei and Kai each wrap one regular-weight font resource, while DEFAULT and MONOSPACE
    // use the platform families.
    ReaderFont.SONG -> FontFamily(Font(R.font.noto_serif_sc_regular))
    ReaderFont.HEI -> FontFamily(Font(R.font.noto_sans_sc_regular))
    ReaderFont.KAI -> FontFamily(Font(R.font.lxgw_wenkai_regular))
    ReaderFont.MONOSPACE -> FontFamily.Monospace
}

/** 背景主题对应的背景图；NONE 没有背景图。 */
fun ReaderBackgroundTheme.drawableRes(): Int? = when (this) {
    // Null tells callers to draw no image at all.
    ReaderBackgroundTheme.NONE -> null
    ReaderBackgroundTheme.INK_MOUNTAINS -> R.drawable.reader_bg_ink_mountains
    ReaderBackgroundTheme.BAMBOO_MOON -> R.drawable.reader_bg_bamboo_moon
    ReaderBackgroundTheme.HAITANG_SPRING -> R.drawable.reader_bg_haitang_spring
    ReaderBackgroundTheme.PINE_NIGHT -> R.drawable.reader_bg_pine_night
    ReaderBackgroundTheme.JIANGNAN_RAIN -> R.drawable.reader_bg_jiangnan_rain
    ReaderBackgroundTheme.LOTUS_SUMMER -> R.drawable.reader_bg_lotus_summer
    ReaderBackgroundTheme.PLUM_SNOW -> R.drawable.reader_bg_plum_snow
    ReaderBackgroundTheme.CLOUD_DAWN -> R.drawable.reader_bg_cloud_dawn
}

/** 正文对齐方式。 */
fun ReaderTextAlignment.toTextAlign(): TextAlign = when (this) {
    ReaderTextAlignment.START -> TextAlign.Start
    ReaderTextAlignment.JUSTIFY -> TextAlign.Justify
}
