package com.solvolix.app.ui.sceneimagehistory

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.solvolix.app.ui.theme.BookReaderTheme
import dagger.hilt.android.AndroidEntryPoint

/**
 * 场景图片历史画廊入口。
 *
 * 通过 `Intent` 传入 BookId 与书名。获取到的 BookId 交给
 * [SceneImageHistoryViewModel] 后，由其内部通过 [kotlinx.coroutines.flow.flatMapLatest]
 * 切换到对应书籍的图片流。
 */
@AndroidEntryPoint
class SceneImageHistoryActivity : ComponentActivity() {
    private val viewModel: SceneImageHistoryViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val bookId = intent.getStringExtra("BOOK_ID")
        // Without a book ID there is nothing to show, so the activity closes; the return keeps
        // init and setContent from running on a finishing activity.
        if (bookId == null) {
            Toast.makeText(this, "书籍 ID 无效", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        val bookTitle = intent.getStringExtra("BOOK_TITLE") ?: "本书"

        // Set before setContent so the first images collected belong to this book.
        viewModel.init(bookId)

        setContent {
            BookReaderTheme {
                SceneImageHistoryScreen(
                    viewModel = viewModel,
                    bookTitle = bookTitle,
                    onBack = { finish() }
                )
            }
        }
    }
}
