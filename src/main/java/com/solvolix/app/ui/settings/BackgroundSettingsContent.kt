/*
 * Builds the background part of the reader settings inside a column: a color picker and a theme
 * picker always, and a layout picker only when the chosen theme is not NONE. Each picker shows a
 * value read from the shared settings state and passes user changes to the matching view model
 * update method.
 */
package com.solvolix.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.solvolix.app.domain.model.ReaderBackgroundTheme
import com.solvolix.app.domain.model.ReaderSettings

@Composable
fun ColumnScope.BackgroundSettingsContent(viewModel: SettingsViewModel, readerSettings: State<ReaderSettings>) {
    BackgroundColorSettings(
        backgroundColor = readerSettings.value.backgroundColor,
        onBackgroundColorChange = { viewModel.updateBackgroundColor(it) }
    )
    
    Divider(modifier = Modifier.padding(vertical = 8.dp))
    
    BackgroundThemeSettings(
        backgroundTheme = readerSettings.value.backgroundTheme,
        onBackgroundThemeChange = { viewModel.updateBackgroundTheme(it) }
    )
    
    // Reading readerSettings.value during composition ties this check to the settings state, so a
    // theme change adds or removes the layout picker and its divider together.
    if (readerSettings.value.backgroundTheme != ReaderBackgroundTheme.NONE) {
        Divider(modifier = Modifier.padding(vertical = 8.dp))
        
        BackgroundLayoutSettings(
            backgroundLayout = readerSettings.value.backgroundLayout,
            onBackgroundLayoutChange = { viewModel.updateBackgroundLayout(it) }
        )
    }
}
