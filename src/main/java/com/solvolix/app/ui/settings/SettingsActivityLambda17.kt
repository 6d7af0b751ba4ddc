package com.solvolix.app.ui.settings

import androidx.compose.runtime.Composer
import com.solvolix.app.domain.model.AIServiceSettings
import com.solvolix.app.domain.tts.TTSConfig

/** Captured arguments of a settings content lambda from SettingsActivity.kt. */
class SettingsActivityLambda17(
    val ttsConfig: TTSConfig,
    val settings: AIServiceSettings,
    val apiKey: String,
    val token: String,
    val testStatus: TestStatus,
    val saveStatus: SaveStatus,
    val onChange6: (String) -> Unit,
    val onChange7: (String) -> Unit,
    val onChange8: (String?) -> Unit,
    val onChange9: (String) -> Unit,
    val onChange10: (String) -> Unit,
    val onChange11: (String) -> Unit,
    val onChange12: (Double?) -> Unit,
    val onChange13: (String) -> Unit,
    val onChange14: (String) -> Unit,
    val onChange15: (Float) -> Unit,
    val onChange16: (String) -> Unit,
    val onChange17: (String) -> Unit,
    val onChange18: (TTSEndpointMode) -> Unit,
    val onTest: () -> Unit,
    val onSave: () -> Unit,
    val onChange21: (String?) -> Unit,
    val onChange22: (String?) -> Unit,
    val onAction23: () -> Unit,
    val onAction24: () -> Unit,
    val ice: Int,
    val ice1: Int,
    val ice2: Int,
) : Function2<Composer?, Int?, Unit?> {
    /**
     * Passes the captured state and callbacks by name to settingsContent17. Callback names start
     * at onChange6 and skip 19 and 20, where onTest and onSave sit, so match arguments by name,
     * never by position. ice, ice1 and ice2 fill changed through changed2, and p2 becomes
     * changed3. All fields are vals, so new values require a new instance.
     */
    override fun invoke(p1: Composer?, p2: Int?) = settingsContent17(
        ttsConfig = ttsConfig,
        settings = settings,
        apiKey = apiKey,
        token = token,
        testStatus = testStatus,
        saveStatus = saveStatus,
        onChange6 = onChange6,
        onChange7 = onChange7,
        onChange8 = onChange8,
        onChange9 = onChange9,
        onChange10 = onChange10,
        onChange11 = onChange11,
        onChange12 = onChange12,
        onChange13 = onChange13,
        onChange14 = onChange14,
        onChange15 = onChange15,
        onChange16 = onChange16,
        onChange17 = onChange17,
        onChange18 = onChange18,
        onTest = onTest,
        onSave = onSave,
        onChange21 = onChange21,
        onChange22 = onChange22,
        onAction23 = onAction23,
        onAction24 = onAction24,
        changed = ice,
        changed1 = ice1,
        changed2 = ice2,
        composer = p1,
        changed3 = p2,
    )
}
