/*
 * Hosts the book library: it builds the Compose screen, routes the screen's callbacks to the view
 * model or to other activities, and lays the update dialog over it, driven by the update manager's
 * state. Importing goes from the system content picker to a format and title taken from the file's
 * display name, and then to the view model. Two coroutines collect the import and delete status
 * flows, show a toast for each result and reset the status. On creation a delayed update check
 * starts, and each resume notifies the update manager and refreshes progress.
 */
package com.solvolix.app.ui.library

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.lifecycleScope
import com.solvolix.app.data.update.AppUpdateManager
import com.solvolix.app.domain.model.Book
import com.solvolix.app.domain.model.BookFormat
import com.solvolix.app.ui.characterlibrary.CharacterLibraryActivity
import com.solvolix.app.ui.reader.ReaderActivity
import com.solvolix.app.ui.settings.SettingsActivity
import com.solvolix.app.ui.theme.BookReaderTheme
import com.solvolix.app.ui.update.AppUpdateDialog
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@AndroidEntryPoint(ComponentActivity::class)
class LibraryActivity : Hilt_LibraryActivity() {

    private val viewModel: LibraryViewModel by viewModels()

    /**
     * Hilt fills this during super.onCreate, so it must not be read before that call.
     */
    @Inject lateinit var updateManager: AppUpdateManager

    /**
     * Registered as a field initializer so that registration happens before the activity starts,
     * as the Activity Result API requires; a null uri, which is what a cancelled pick returns, is
     * ignored.
     */
    private val filePickerLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        uri?.let { handleFileSelection(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            BookReaderTheme {
                val updateState by updateManager.state.collectAsState()
                LibraryScreen(
                    viewModel = viewModel,
                    onImportBook = { filePickerLauncher.launch("*/*") },
                    onBookClick = { book -> openBook(book) },
                    onBookLongClick = { book -> openCharacterLibrary(book) },
                    onDeleteBook = { book -> viewModel.deleteBook(book.id) },
                    onEnterHiddenShelf = { viewModel.enterHiddenShelf() },
                    onExitHiddenShelf = { viewModel.exitHiddenShelf() },
                    onOpenSettings = { openSettings() }
                )
                // 更新弹窗，叠加在书库上方。
                AppUpdateDialog(
                    state = updateState,
                    onDownload = updateManager::download,
                    onInstall = updateManager::requestInstall,
                    onDismiss = updateManager::dismiss
                )
            }
        }

        // Both collectors run in lifecycleScope, so they stop when the activity is destroyed.
        observeImportStatus()
        observeDeleteStatus()

        // 稍作延迟后检查更新。
        lifecycleScope.launch {
            // The 300 ms wait lets the first frame be set up before the update check runs.
            delay(300)
            updateManager.checkForUpdates(false)
        }
    }

    override fun onResume() {
        super.onResume()
        // 仅在 updateManager 已注入时通知。
        if (::updateManager.isInitialized) updateManager.onHostResumed()
        // Runs on every return to this screen, so progress changed in another activity is
        // reloaded.
        viewModel.refreshProgress()
    }

    private fun handleFileSelection(uri: Uri) {
        val fileName = getFileName(uri)
        // Matching is by suffix and ignores case, so "Novel.TXT" becomes TXT; a name with none of
        // these suffixes, including an empty one, shows the toast and imports nothing.
        val format = when {
            fileName.endsWith(".epub", ignoreCase = true) -> BookFormat.EPUB
            fileName.endsWith(".txt", ignoreCase = true) -> BookFormat.TXT
            fileName.endsWith(".mobi", ignoreCase = true) -> BookFormat.MOBI
            fileName.endsWith(".azw3", ignoreCase = true) -> BookFormat.AZW3
            fileName.endsWith(".azw", ignoreCase = true) -> BookFormat.AZW
            else -> {
                Toast.makeText(this, "不支持的文件格式（支持 EPUB / TXT / MOBI / AZW）", Toast.LENGTH_SHORT).show()
                return
            }
        }

        // Only the last extension is removed, so "a.b.epub" gives the title "a.b".
        val title = fileName.substringBeforeLast('.')
        viewModel.importBook(uri, format, title)
    }

    private fun getFileName(uri: Uri): String {
        var name = ""
        // Asks the content provider for the display name; getColumnIndex returns -1 when the
        // column is missing, and that case is skipped.
        val cursor = contentResolver.query(uri, null, null, null, null)
        cursor?.use {
            val nameIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (it.moveToFirst() && nameIndex >= 0) {
                name = it.getString(nameIndex)
            }
        }
        // If no display name was found, the uri's last path segment is used, or an empty string
        // when there is none.
        return name.ifEmpty { uri.lastPathSegment ?: "" }
    }

    private fun observeImportStatus() {
        lifecycleScope.launch {
            // Each Success or Error is reset after its toast, which puts the status back to a
            // non-result value; any other status shows nothing.
            viewModel.importStatus.collect { status ->
                when (status) {
                    is ImportStatus.Success -> {
                        Toast.makeText(this@LibraryActivity, "导入成功", Toast.LENGTH_SHORT).show()
                        viewModel.resetImportStatus()
                    }
                    is ImportStatus.Error -> {
                        Toast.makeText(this@LibraryActivity, status.message, Toast.LENGTH_LONG).show()
                        viewModel.resetImportStatus()
                    }
                    else -> {}
                }
            }
        }
    }

    private fun observeDeleteStatus() {
        lifecycleScope.launch {
            viewModel.deleteStatus.collect { status ->
                when (status) {
                    is DeleteStatus.Success -> {
                        Toast.makeText(this@LibraryActivity, "删除成功", Toast.LENGTH_SHORT).show()
                        viewModel.resetDeleteStatus()
                    }
                    is DeleteStatus.Error -> {
                        Toast.makeText(this@LibraryActivity, status.message, Toast.LENGTH_SHORT).show()
                        viewModel.resetDeleteStatus()
                    }
                    else -> {}
                }
            }
        }
    }

    private fun openBook(book: Book) {
        val intent = Intent(this, ReaderActivity::class.java).apply {
            // Only the book id is passed; the reader gets nothing else about the book from here.
            putExtra("BOOK_ID", book.id)
        }
        startActivity(intent)
    }

    private fun openCharacterLibrary(book: Book) {
        val intent = Intent(this, CharacterLibraryActivity::class.java).apply {
            putExtra("BOOK_ID", book.id)
            // The character library also gets the title, unlike the reader.
            putExtra("BOOK_TITLE", book.title)
        }
        startActivity(intent)
    }

    private fun openSettings() {
        startActivity(Intent(this, SettingsActivity::class.java))
    }
}
