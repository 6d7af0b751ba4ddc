/*
 * Draws the closing block of a lazy reading list after the last chapter: a faint divider, an icon,
 * a heading and a button that calls completeBook on the view model. The divider and heading take
 * their colour from readerTextColor, so the block follows the page's text colour.
 */
package com.solvolix.app.ui.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class ChapterEndItemContent(
    private val readerTextColor: Color,
    private val viewModel: ReaderViewModel,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The 72dp bottom padding leaves empty room below the button, so the block does not sit
        // flush against the end of the list.
        Column(
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 72.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Alpha 0.14 turns the reader text colour into a faint rule, so the divider changes
            // along with whatever text colour the page uses.
            Divider(color = readerTextColor.copy(alpha = 0.14f))
            Spacer(Modifier.height(24.dp))
            Icon(
                Icons.Filled.WorkspacePremium, null, Modifier.size(34.dp),
                tint = Color(0xFFD5AA4F)
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "正文已至终章",
                color = readerTextColor,
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(Modifier.height(12.dp))
            // Remembering the method reference keyed on viewModel keeps the same lambda across
            // recompositions while the view model is unchanged, and builds a new one when it
            // changes.
            Button(
                onClick = remember(viewModel) { viewModel::completeBook },
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF8E382A),
                    contentColor = Color.White
                )
            ) { Text("完结本书") }
        }
    }
}
