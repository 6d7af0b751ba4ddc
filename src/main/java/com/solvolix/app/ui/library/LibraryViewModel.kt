/*
 * Keeps the library screen's state for books, groups, hidden books, reading progress and import or
 * delete outcomes, each exposed as a read-only StateFlow backed by a private MutableStateFlow. On
 * construction it starts three collectors in viewModelScope: one for the library's books, one for
 * the hidden-ID set from settings and one for book groups. refreshDisplayedBooks combines the full
 * book list, the hidden-ID set and the shelf mode into the visible shelf, and it runs again
 * whenever any of the three changes. Group, import and delete actions are launched as coroutines,
 * and import and delete report through status flows that the UI sets back to Idle.
 */
package com.solvolix.app.ui.library

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solvolix.app.domain.model.Book
import com.solvolix.app.domain.model.BookFormat
import com.solvolix.app.domain.model.BookGroup
import com.solvolix.app.domain.model.ReadingProgress
import com.solvolix.app.domain.repository.BookRepository
import com.solvolix.app.domain.repository.SettingsRepository
import com.solvolix.app.domain.usecase.DeleteBookUseCase
import com.solvolix.app.domain.usecase.GetLibraryBooksUseCase
import com.solvolix.app.domain.usecase.GetReadingProgressUseCase
import com.solvolix.app.domain.usecase.ImportBookUseCase
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch

@HiltViewModel
class LibraryViewModel @Inject constructor(
    private val getLibraryBooksUseCase: GetLibraryBooksUseCase,
    private val importBookUseCase: ImportBookUseCase,
    private val deleteBookUseCase: DeleteBookUseCase,
    private val getReadingProgressUseCase: GetReadingProgressUseCase,
    private val settingsRepository: SettingsRepository,
    private val bookRepository: BookRepository,
) : ViewModel() {

    // Book groups
    private val _groups = MutableStateFlow<List<BookGroup>>(emptyList())
    /**
     * Each emission of the repository's group flow replaces the whole list, and an error in that
     * flow yields an empty list.
     */
    val groups: StateFlow<List<BookGroup>> = _groups.asStateFlow()

    /** Expanded group keys: UNGROUPED_KEY stands for the implicit "未分组" section. Start with 未分组 expanded. */
    private val _expandedGroupKeys = MutableStateFlow<Set<String>>(setOf(LibraryViewModel.UNGROUPED_KEY))
    val expandedGroupKeys: StateFlow<Set<String>> = _expandedGroupKeys.asStateFlow()

    // Track known group IDs so only newly-created groups auto-expand
    private val knownGroupIds = mutableSetOf<String>()

    // All library books (unfiltered)
    private val _allBooks = MutableStateFlow<List<Book>>(emptyList())

    // Books visible in the current shelf (normal or hidden)
    private val _books = MutableStateFlow<List<Book>>(emptyList())
    /**
     * Holds either the books outside the hidden set or only the books inside it, depending on the
     * shelf mode. It is never edited directly and is only recomputed from the full list.
     */
    val books: StateFlow<List<Book>> = _books.asStateFlow()

    // Hidden book IDs from settings
    private val _hiddenBookIds = MutableStateFlow<Set<String>>(emptySet())
    val hiddenBookIds: StateFlow<Set<String>> = _hiddenBookIds.asStateFlow()

    // Whether the user is currently viewing the hidden-book shelf
    private val _isHiddenShelfMode = MutableStateFlow(false)
    val isHiddenShelfMode: StateFlow<Boolean> = _isHiddenShelfMode.asStateFlow()

    // Reading progress keyed by book ID
    private val _progressMap = MutableStateFlow<Map<String, ReadingProgress>>(emptyMap())
    val progressMap: StateFlow<Map<String, ReadingProgress>> = _progressMap.asStateFlow()

    private val _importStatus = MutableStateFlow<ImportStatus>(ImportStatus.Idle)
    val importStatus: StateFlow<ImportStatus> = _importStatus.asStateFlow()

    private val _deleteStatus = MutableStateFlow<DeleteStatus>(DeleteStatus.Idle)
    val deleteStatus: StateFlow<DeleteStatus> = _deleteStatus.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * The three collectors run concurrently, and each one calls refreshDisplayedBooks on its own
     * emissions, so the visible shelf ends up consistent whichever flow emits first.
     */
    init {
        loadBooks()
        observeHiddenBookIds()
        observeGroups()
    }

    // ── Group operations ─────────────────────────────────────────

    private fun observeGroups() {
        viewModelScope.launch {
            bookRepository.getAllGroups()
                .catch { emit(emptyList()) }
                .collect { groupList ->
                    _groups.value = groupList
                    // Groups seen for the first time join the expanded set, while the expansion
                    // the user chose for known groups is left alone. Because knownGroupIds starts
                    // empty, every group in the first emission opens expanded. Later, with known
                    // {g1} and an emission of [g1, g2], only g2 is expanded.
                    val currentIds = groupList.map { it.id }
                    val newIds = currentIds.filter { it !in knownGroupIds }
                    // knownGroupIds only grows, so an ID stays known even after its group is
                    // missing from later emissions.
                    knownGroupIds.addAll(currentIds)
                    if (newIds.isNotEmpty()) {
                        _expandedGroupKeys.value = _expandedGroupKeys.value + newIds
                    }
                }
        }
    }

    fun toggleGroupExpanded(key: String) {
        val current = _expandedGroupKeys.value
        // Keys are group IDs or UNGROUPED_KEY. For example, toggling g1 in {__ungrouped__, g1}
        // gives {__ungrouped__}, and toggling it again adds g1 back.
        _expandedGroupKeys.value = if (key in current) current - key else current + key
    }

    fun createGroup(name: String) {
        // The result is not observed here. A new group appears through the getAllGroups collector,
        // which also auto-expands its new ID.
        viewModelScope.launch { bookRepository.createGroup(name) }
    }

    fun renameGroup(id: String, name: String) {
        viewModelScope.launch { bookRepository.renameGroup(id, name) }
    }

    fun deleteGroup(id: String) {
        viewModelScope.launch { bookRepository.deleteGroup(id) }
    }

    fun moveBookToGroup(bookId: String, groupId: String?) {
        // groupId may be null, and it is passed to the repository unchanged.
        viewModelScope.launch { bookRepository.setBookGroup(bookId, groupId) }
    }

    // ── Book loading & filtering ─────────────────────────────────

    private fun loadBooks() {
        viewModelScope.launch {
            // Loading is set before collection starts and cleared after the first list arrives or
            // when the flow fails. Later emissions set it to false again.
            _isLoading.value = true
            getLibraryBooksUseCase.execute()
                .catch { _isLoading.value = false }
                .collect { booksList ->
                    _allBooks.value = booksList
                    // This must run after _allBooks is assigned, because refreshDisplayedBooks
                    // reads that field rather than taking the list as an argument.
                    refreshDisplayedBooks()
                    _isLoading.value = false
                    // Progress is loaded for the full, unfiltered list, so hidden books already
                    // have progress when the shelf switches.
                    loadProgressForBooks(booksList)
                }
        }
    }

    private fun observeHiddenBookIds() {
        viewModelScope.launch {
            settingsRepository.getHiddenBookIdsFlow()
                .catch { emit(emptySet()) }
                .collect { ids ->
                    _hiddenBookIds.value = ids
                    // If the settings flow fails, it emits an empty set, which makes every book
                    // visible on the normal shelf and leaves none on the hidden shelf.
                    refreshDisplayedBooks()
                }
        }
    }

    private fun refreshDisplayedBooks() {
        val hidden = _hiddenBookIds.value
        val isHiddenMode = _isHiddenShelfMode.value
        // For example, all books [a, b, c] with hidden {b} give [a, c] on the normal shelf and [b]
        // on the hidden shelf.
        _books.value = if (isHiddenMode) {
            _allBooks.value.filter { it.id in hidden }
        } else {
            _allBooks.value.filter { it.id !in hidden }
        }
    }

    private fun loadProgressForBooks(books: List<Book>) {
        viewModelScope.launch {
            val map = mutableMapOf<String, ReadingProgress>()
            for (book in books) {
                // Lookups run one after another. A failed or null result leaves that book out of
                // the map instead of stopping the loop.
                getReadingProgressUseCase.execute(book.id).getOrNull()?.let {
                    map[book.id] = it
                }
            }
            // The map is published once, after every lookup, and it replaces the previous map
            // entirely.
            _progressMap.value = map
        }
    }

    fun refreshProgress() {
        val books = _allBooks.value
        // Does nothing before the first book list has arrived.
        if (books.isNotEmpty()) loadProgressForBooks(books)
    }

    fun importBook(uri: Uri, format: BookFormat, fileName: String? = null) {
        viewModelScope.launch {
            _importStatus.value = ImportStatus.Loading
            // Shelf mode is read before the import starts. A book imported from the hidden shelf
            // is therefore hidden even if the user leaves that shelf while the import runs.
            val shouldHideAfterImport = _isHiddenShelfMode.value
            importBookUseCase.execute(uri, format, fileName).fold(
                onSuccess = { book ->
                    val hideResult = if (shouldHideAfterImport) {
                        settingsRepository.setBookHidden(book.id, true)
                    } else {
                        Result.success(Unit)
                    }
                    if (hideResult.isSuccess) {
                        _importStatus.value = ImportStatus.Success(book)
                    } else {
                        _importStatus.value = ImportStatus.Error(
                            hideResult.exceptionOrNull()?.message ?: "加入隐藏书库失败"
                        )
                    }
                },
                onFailure = { error ->
                    _importStatus.value = ImportStatus.Error(
                        when {
                            // The error message is matched case-insensitively in this order, so a
                            // message containing both "format" and "space" maps to the format
                            // text. Unmatched messages pass through unchanged, and a fixed
                            // fallback covers a null message.
                            error.message?.contains("format", true) == true ->
                                "文件格式不支持或文件已损坏"
                            error.message?.contains("space", true) == true ->
                                "存储空间不足"
                            error.message?.contains("permission", true) == true ->
                                "没有文件访问权限"
                            else -> error.message ?: "导入失败"
                        }
                    )
                },
            )
        }
    }

    fun deleteBook(bookId: String) {
        viewModelScope.launch {
            _deleteStatus.value = DeleteStatus.Loading
            // No list is edited here. The shelf only changes if the library flow collected in
            // loadBooks emits again.
            deleteBookUseCase.execute(bookId).fold(
                onSuccess = { _deleteStatus.value = DeleteStatus.Success },
                onFailure = { error ->
                    _deleteStatus.value = DeleteStatus.Error(
                        error.message ?: "删除失败"
                    )
                },
            )
        }
    }

    /** Switch to the hidden-book shelf view. */
    fun enterHiddenShelf() {
        _isHiddenShelfMode.value = true
        // The shelf is recomputed synchronously from the current full list and hidden set, with no
        // reload.
        refreshDisplayedBooks()
    }

    /** Switch back to the normal shelf view. */
    fun exitHiddenShelf() {
        _isHiddenShelfMode.value = false
        refreshDisplayedBooks()
    }

    /**
     * A StateFlow keeps its last value, so a collector that subscribes again would receive the old
     * result until the status is reset to Idle.
     */
    fun resetImportStatus() { _importStatus.value = ImportStatus.Idle }
    fun resetDeleteStatus() { _deleteStatus.value = DeleteStatus.Idle }

    companion object {
        /** Special key for the ungrouped section. */
        const val UNGROUPED_KEY = "__ungrouped__"
    }
}

/** State of the latest book import, shown as a progress bar and toasts on the shelf. */
sealed class ImportStatus {
    data object Idle : ImportStatus()
    data object Loading : ImportStatus()
    data class Success(val book: Book) : ImportStatus()
    /**
     * The message is ready for display: either one of the mapped texts or the exception message.
     */
    data class Error(val message: String) : ImportStatus()
}

/** State of the latest book deletion. */
sealed class DeleteStatus {
    data object Idle : DeleteStatus()
    data object Loading : DeleteStatus()
    data object Success : DeleteStatus()
    /**
     * The message is the exception message, or a fixed fallback when that message is null.
     */
    data class Error(val message: String) : DeleteStatus()
}
