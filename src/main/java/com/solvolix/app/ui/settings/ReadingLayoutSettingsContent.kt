/*
 * Lays out the text part of the reader settings in a column, with dividers between the controls.
 * It shows pickers for font size, font family and line spacing, then one combined control for
 * paragraph spacing, horizontal padding, first-line indent and alignment. Each control takes its
 * current value from the shared settings state and sends changes to its own view model update
 * method.
 */
package com.solvolix.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.solvolix.app.domain.model.ReaderSettings

@Composable
fun ColumnScope.ReadingLayoutSettingsContent(viewModel: SettingsViewModel, readerSettings: State<ReaderSettings>) {
    FontSizeSettings(
        fontSize = readerSettings.value.fontSize,
        onFontSizeChange = { viewModel.updateFontSize(it) }
    )
    
    Divider(modifier = Modifier.padding(vertical = 8.dp))
    
    FontFamilySettings(
        fontFamily = readerSettings.value.fontFamily,
        onFontFamilyChange = { viewModel.updateFontFamily(it) }
    )
    
    Divider(modifier = Modifier.padding(vertical = 8.dp))
    
    LineSpacingSettings(
        lineSpacing = readerSettings.value.lineSpacing,
        onLineSpacingChange = { viewModel.updateLineSpacing(it) }
    )
    
    Divider(modifier = Modifier.padding(vertical = 8.dp))
    
    // This control takes four values and four callbacks. Each callback must stay paired with its
    // own update method, because swapping two of them would store one setting's value in another
    // setting.
    ReadingLayoutSettings(
        paragraphSpacing = readerSettings.value.paragraphSpacing,
        horizontalPadding = readerSettings.value.horizontalPadding,
        firstLineIndent = readerSettings.value.firstLineIndent,
        textAlignment = readerSettings.value.textAlignment,
        onParagraphSpacingChange = { viewModel.updateParagraphSpacing(it) },
        onHorizontalPaddingChange = { viewModel.updateHorizontalPadding(it) },
        onFirstLineIndentChange = { viewModel.updateFirstLineIndent(it) },
        onTextAlignmentChange = { viewModel.updateTextAlignment(it) }
    )
}
