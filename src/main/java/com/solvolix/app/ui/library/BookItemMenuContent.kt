/*
 * Builds the entries of a book's actions menu as a ColumnScope composable lambda. The caller owns
 * both MutableState flags: every entry sets showActionsMenu to false after its work, and delete
 * only raises showDeleteDialog, leaving deletion to whoever shows that dialog. Click lambdas are
 * remembered, so recomposition reuses them while their keys stay equal.
 */
package com.solvolix.app.ui.library

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.solvolix.app.domain.model.Book

// Entries of a book's actions menu; each entry closes the menu after its action
internal fun BookItemMenuContent(
    onCharacterLibraryClick: () -> Unit,
    context: Context,
    book: Book,
    onMoveToGroup: () -> Unit,
    showActionsMenu: MutableState<Boolean>,
    showDeleteDialog: MutableState<Boolean>
): @Composable ColumnScope.() -> Unit = {
    DropdownMenuItem(
        text = { Text("角色库") },
        onClick = remember(onCharacterLibraryClick) {
            {
                onCharacterLibraryClick()
                // The callback runs before the menu closes.
                showActionsMenu.value = false
            }
        }
    )
    DropdownMenuItem(
        text = { Text("场景图历史") },
        onClick = remember(context, book) {
            {
                val intent = Intent(context, com.solvolix.app.ui.sceneimagehistory.SceneImageHistoryActivity::class.java)
                // Extras are keyed by plain strings, so the reading side must use these exact
                // names.
                intent.putExtra("BOOK_ID", book.id)
                intent.putExtra("BOOK_TITLE", book.title)
                context.startActivity(intent)
                // Closed only after startActivity returns; if it throws, the menu stays open.
                showActionsMenu.value = false
            }
        }
    )
    DropdownMenuItem(
        text = { Text("移动到分组") },
        onClick = remember(onMoveToGroup) {
            {
                onMoveToGroup()
                showActionsMenu.value = false
            }
        }
    )
    DropdownMenuItem(
        text = { Text("删除") },
        onClick = remember {
            {
                showDeleteDialog.value = true
                showActionsMenu.value = false
            }
        }
    )
}
