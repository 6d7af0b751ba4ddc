package com.solvolix.app.ui.settings

import androidx.compose.runtime.Composer
import com.solvolix.app.domain.model.AIServiceSettings
import com.solvolix.app.domain.model.ImageGenerationSettings
import java.io.File

/** Captured arguments of a settings content lambda from SettingsActivity.kt. */
class SettingsActivityLambda13(
    val settings: AIServiceSettings,
    val imageSettings: ImageGenerationSettings,
    val apiKey: String,
    val token: String,
    val testStatus: TestStatus,
    val testMessage: String,
    val saveStatus: SaveStatus,
    val supportedAudioFormats: File,
    val onChange1: (String?) -> Unit,
    val onChange2: (String?) -> Unit,
    val onChange3: (String?) -> Unit,
    val onChange4: (Int?) -> Unit,
    val onChange5: (Int?) -> Unit,
    val onChange6: (Double?) -> Unit,
    val onChange7: (Double?) -> Unit,
    val onChange8: (Int?) -> Unit,
    val onChange9: (String?) -> Unit,
    val onChange10: (Int?) -> Unit,
    val onChange11: (Float?) -> Unit,
    val onChange12: (String?) -> Unit,
    val onChange13: (String?) -> Unit,
    val onChange14: (String?) -> Unit,
    val onChange15: (ImageProvider?) -> Unit,
    val onChange16: (String?) -> Unit,
    val onChange17: (String?) -> Unit,
    val onChange18: (ImageStylePreset?) -> Unit,
    val onTest: (() -> Unit)?,
    val onSave: (() -> Unit)?,
    val ice: Int,
    val ice1: Int,
    val ice2: Int,
) : Function2<Composer?, Int?, Unit?> {
    /**
     * Forwards every captured value by name to settingsContent13. The three captured ints go to
     * changed, changed1 and changed2, and the caller's Int becomes changed3, after the composer.
     * Both invoke arguments may arrive null and are passed on as they are, as are the nullable
     * onTest and onSave. Every field is a val, so showing newer settings or status needs a new
     * instance of this class.
     */
    override fun invoke(p1: Composer?, p2: Int?) = settingsContent13(
        settings = settings,
        imageSettings = imageSettings,
        apiKey = apiKey,
        token = token,
        testStatus = testStatus,
        testMessage = testMessage,
        saveStatus = saveStatus,
        supportedAudioFormats = supportedAudioFormats,
        onChange1 = onChange1,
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
        onChange13 = onChange13,
        onChange14 = onChange14,
        onChange15 = onChange15,
        onChange16 = onChange16,
        onChange17 = onChange17,
        onChange18 = onChange18,
        onTest = onTest,
        onSave = onSave,
        changed = ice,
        changed1 = ice1,
        changed2 = ice2,
        composer = p1,
        changed3 = p2,
    )
}
