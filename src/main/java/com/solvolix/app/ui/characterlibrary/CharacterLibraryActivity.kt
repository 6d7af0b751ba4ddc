/*
 * Hosts the character library: it reads the book id and title from the launching intent, passes
 * them to the view model's init, requests notification permission, then shows the themed Compose
 * screen, whose back action finishes the activity.
 */
package com.solvolix.app.ui.characterlibrary

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.solvolix.app.ui.theme.BookReaderTheme
import com.solvolix.app.util.BackgroundPermissions
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(ComponentActivity::class)
class CharacterLibraryActivity : Hilt_CharacterLibraryActivity() {

    private val viewModel: CharacterLibraryViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a BOOK_ID extra there is nothing to load, so a short toast is shown and the
        // activity finishes before init or setContent run.
        val bookId = intent.getStringExtra("BOOK_ID") ?: run {
            Toast.makeText(this, "书籍 ID 无效", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        val bookTitle = intent.getStringExtra("BOOK_TITLE") ?: "本书"
        viewModel.init(bookId, bookTitle)
        BackgroundPermissions.ensureNotificationPermission(this)
        setContent {
            BookReaderTheme {
                CharacterLibraryScreen(
                    viewModel = viewModel,
                    onBack = ::finish,
                )
            }
        }
    }

}
