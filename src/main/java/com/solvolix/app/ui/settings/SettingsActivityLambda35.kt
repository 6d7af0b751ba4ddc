package com.solvolix.app.ui.settings

import androidx.compose.runtime.Composer
import com.solvolix.app.domain.model.ReaderTextAlignment
import java.io.File

/** Captured arguments of a settings content lambda from SettingsActivity.kt. */
class SettingsActivityLambda35(
    val lineHeight: Float,
    val fontSize: Int,
    val readerFontScale: Int,
    val textAlignment: ReaderTextAlignment,
    val onChange4: (Float) -> Unit,
    val onChange5: (File?) -> Unit,
    val onChange6: (Int) -> Unit,
    val onChange7: (ReaderTextAlignment) -> Unit,
    val ice: Int,
) : Function2<Composer?, Int?, Unit?> {
    /**
     * A single captured int, ice, fills changed, and p2 becomes changed1. onChange5 is typed to
     * accept a null File, unlike the other callbacks here.
     */
    override fun invoke(p1: Composer?, p2: Int?) = settingsContent35(
        lineHeight = lineHeight,
        fontSize = fontSize,
        readerFontScale = readerFontScale,
        textAlignment = textAlignment,
        onChange4 = onChange4,
        onChange5 = onChange5,
        onChange6 = onChange6,
        onChange7 = onChange7,
        changed = ice,
        composer = p1,
        changed1 = p2,
    )
}
