/*
 * Fills a row-scoped save button slot with either a progress spinner or the replace-and-save
 * label, chosen by isSaving.
 */
package com.solvolix.app.ui.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.FindReplaceSaveContent(isSaving: Boolean) {
    if (isSaving) {
        // While saving, the spinner takes the label's place. It is 18dp and onPrimary colored, so
        // it shows on a primary button.
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp,
        )
    } else {
        Text("替换并保存")
    }
}
