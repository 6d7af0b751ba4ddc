/*
 * Hosts the book reader: it takes a book ID from the launching intent, closes with a short toast
 * if the ID is missing, otherwise asks the view model to load that book and shows ReaderScreen
 * with the injected settings repository. Resume and pause are passed on to the view model, so it
 * knows when the reader is in the foreground.
 */
package com.solvolix.app.ui.reader

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.solvolix.app.domain.repository.SettingsRepository
import com.solvolix.app.ui.theme.BookReaderTheme
import com.solvolix.app.util.BackgroundPermissions
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * 阅读器页面
 */
@AndroidEntryPoint(ComponentActivity::class)
class ReaderActivity : Hilt_ReaderActivity() {

    @Inject
    lateinit var settingsRepository: SettingsRepository

    private val viewModel: ReaderViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BackgroundPermissions.ensureNotificationPermission(this)

        val bookId = intent.getStringExtra("BOOK_ID")
        // Without a BOOK_ID extra the activity finishes before setContent, so no UI is ever built.
        if (bookId == null) {
            Toast.makeText(this, "书籍 ID 无效", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // The viewModels() instance survives configuration changes, so a recreated activity calls
        // loadBook again on the same view model.
        viewModel.loadBook(bookId)

        setContent {
            BookReaderTheme {
                ReaderScreen(
                    viewModel = viewModel,
                    settingsRepository = settingsRepository,
                    onBack = { finish() }
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        viewModel.onReaderResumed()
    }

    override fun onPause() {
        viewModel.onReaderPaused()
        super.onPause()
    }
}
