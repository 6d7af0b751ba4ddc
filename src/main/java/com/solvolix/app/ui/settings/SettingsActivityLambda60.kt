package com.solvolix.app.ui.settings

import androidx.compose.runtime.Composer
import com.solvolix.app.domain.model.AIServiceSettings

/** Captured arguments of a settings content lambda from SettingsActivity.kt. */
class SettingsActivityLambda60(
    val settings: AIServiceSettings,
    val apiKey: String,
    val token: String,
    val testStatus: TestStatus,
    val saveStatus: SaveStatus,
    val onChange5: (ThinkingMode) -> Unit,
    val onChange6: (Double?) -> Unit,
    val onChange7: (Boolean) -> Unit,
    val onChange8: (AIProvider?) -> Unit,
    val onChange9: (AIModelInfo?) -> Unit,
    val onChange10: (String?) -> Unit,
    val onChange11: (PlotGenerationMode) -> Unit,
    val onChange12: (Int?) -> Unit,
    val onChange13: (String) -> Unit,
    val onChange14: (String) -> Unit,
    val onChange15: (String) -> Unit,
    val onTest: () -> Unit,
    val onSave: () -> Unit,
    val ice: Int,
    val ice1: Int,
) : Function2<Composer?, Int?, Unit?> {
    /**
     * Forwards all captured state by name to settingsContent60. ice and ice1 become changed and
     * changed1, p2 becomes changed2, and p1 is the composer. onChange8, onChange9 and onChange12
     * accept null, while onChange5 and onChange11 take non-null modes.
     */
    override fun invoke(p1: Composer?, p2: Int?) = settingsContent60(
        settings = settings,
        apiKey = apiKey,
        token = token,
        testStatus = testStatus,
        saveStatus = saveStatus,
        onChange5 = onChange5,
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
        onTest = onTest,
        onSave = onSave,
        changed = ice,
        changed1 = ice1,
        composer = p1,
        changed2 = p2,
    )
}
