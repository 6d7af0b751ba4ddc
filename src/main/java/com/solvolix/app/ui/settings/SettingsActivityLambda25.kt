package com.solvolix.app.ui.settings

import android.net.Uri
import androidx.compose.runtime.Composer
import com.solvolix.app.domain.model.ImageGenerationSettings

/** Captured arguments of a settings content lambda from SettingsActivity.kt. */
class SettingsActivityLambda25(
    val imageSettings: ImageGenerationSettings,
    val enabled: Boolean,
    val onChange2: (Int) -> Unit,
    val onChange3: (Int) -> Unit,
    val onChange4: (String) -> Unit,
    val onChange5: (Boolean) -> Unit,
    val onChange6: (ImageRandomnessPreset) -> Unit,
    val onChange7: (ImageQualitySettings) -> Unit,
    val onChange8: (Int) -> Unit,
    val onChange9: (ImageConcurrencyPreset) -> Unit,
    val onChange10: (Long) -> Unit,
    val onChange11: (String?) -> Unit,
    val onChange12: (Uri) -> Unit,
    val ice: Int,
    val ice1: Int,
) : Function2<Composer?, Int?, Unit?> {
    /**
     * Only two captured ints exist here: ice and ice1 fill changed and changed1, and the caller's
     * p2 goes to changed2. The enabled flag is forwarded as captured, so changing it means
     * constructing a new instance.
     */
    override fun invoke(p1: Composer?, p2: Int?) = settingsContent25(
        imageSettings = imageSettings,
        enabled = enabled,
        onChange2 = onChange2,
        onChange3 = onChange3,
        onChange4 = onChange4,
        onChange5 = onChange5,
        onChange6 = onChange6,
        onChange7 = onChange7,
        onChange8 = onChange8,
        onChange9 = onChange9,
        onChange10 = onChange10,
        onChange11 = onChange11,
        onChange12 = onChange12,
        changed = ice,
        changed1 = ice1,
        composer = p1,
        changed2 = p2,
    )
}
