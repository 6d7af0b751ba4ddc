/*
 * Holds the current book id and exposes that book's scene images as a StateFlow, plus a delete
 * that returns no result. Calling init switches the repository flow. The shared list stays active
 * for five seconds after its last collector leaves, so a quick configuration change does not
 * restart the query.
 */
package com.solvolix.app.ui.sceneimagehistory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solvolix.app.domain.model.SceneImage
import com.solvolix.app.domain.repository.SceneImageRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * 场景图片历史画廊视图模型。
 *
 * 进入 [SceneImageHistoryActivity] 后通过 [init] 设置 BookId，内部用
 * [kotlinx.coroutines.flow.flatMapLatest] 把图片流绑定到 BookId；BookId 为空白时
 * 只发出空列表。
 */
@HiltViewModel
class SceneImageHistoryViewModel @Inject constructor(
    private val sceneImageRepository: SceneImageRepository
) : ViewModel() {
    /**
     * Starts blank, so images gives an empty list until init supplies an id.
     */
    private val bookId = MutableStateFlow("")

    val images: StateFlow<List<SceneImage>> = bookId
        .flatMapLatest { id ->
            if (id.isBlank()) flowOf(emptyList()) else sceneImageRepository.sceneImagesFlow(id)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    fun init(bookId: String) {
        this.bookId.value = bookId
    }

    /**
     * Blank ids return before anything is launched. The removal runs in viewModelScope, is
     * cancelled when the view model is cleared, and its outcome is not reported back.
     */
    fun delete(imageId: String) {
        if (imageId.isBlank()) return
        viewModelScope.launch {
            sceneImageRepository.deleteSceneImage(imageId)
        }
    }
}
