/*
 * Shows one book's saved scene images as a scrollable gallery, with a full-size preview and a
 * delete that needs confirming. The activity reads the book id and title from its launch intent,
 * passes the id to the view model before any UI is set, and then renders the screen, which
 * collects the view model's image list. The screen keeps two pieces of local state: the image
 * being previewed and the image waiting to be deleted. Both state holders are handed to the list
 * items, and each non-null value opens its dialog. In this file, the view model's delete is called
 * only from the dialog's confirm button.
 */
package com.solvolix.app.ui.sceneimagehistory

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import com.solvolix.app.domain.model.SceneImage
import com.solvolix.app.ui.common.EmptyState
import com.solvolix.app.ui.theme.BookReaderTheme
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 场景图片历史画廊入口。
 *
 * 通过 `Intent` 传入 BookId 与书名。获取到的 BookId 交给
 * [SceneImageHistoryViewModel] 后，由其内部通过 [kotlinx.coroutines.flow.flatMapLatest]
 * 切换到对应书籍的图片流。
 */
@AndroidEntryPoint(ComponentActivity::class)
class SceneImageHistoryActivity : Hilt_SceneImageHistoryActivity() {
    private val viewModel: SceneImageHistoryViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing BOOK_ID extra ends the activity before setContent. The view model never
        // receives an id, and the screen is never composed.
        val bookId = intent.getStringExtra("BOOK_ID")
        if (bookId == null) {
            Toast.makeText(this, "书籍 ID 无效", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        // The title is only display text, so a missing extra falls back to a fixed label instead
        // of closing the screen.
        val bookTitle = intent.getStringExtra("BOOK_TITLE") ?: "本书"

        // This runs before setContent, so the shared image flow already has the real id when the
        // screen subscribes. After recreation the same id is set again, and because a StateFlow
        // ignores equal values, the repository flow is not switched again.
        viewModel.init(bookId)

        setContent {
            BookReaderTheme {
                SceneImageHistoryScreen(
                    viewModel = viewModel,
                    bookTitle = bookTitle,
                    onBackClick = { finish() }
                )
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SceneImageHistoryScreen(
    viewModel: SceneImageHistoryViewModel,
    bookTitle: String,
    onBackClick: () -> Unit
) {
    // The first value is the empty initial value from stateIn. The empty state can therefore
    // appear briefly before the repository's first emission.
    val images by viewModel.images.collectAsState()

    // The state holders themselves go to the list items, while the delegated vars below read and
    // clear the same values. Since they use remember rather than a saved state, an open dialog is
    // lost when the activity is recreated.
    val previewState = remember { mutableStateOf<SceneImage?>(null) }
    val pendingDeleteState = remember { mutableStateOf<SceneImage?>(null) }
    var preview by previewState
    var pendingDelete by pendingDeleteState

    Scaffold(
        topBar = {
            TopAppBar(
                title = { SceneImageTitle(bookTitle).Content() },
                navigationIcon = { SceneImageBackButton(onBackClick).Content() }
            )
        }
    ) { padding ->
        if (images.isEmpty()) {
            EmptyState(
                icon = Icons.Outlined.Image,
                title = "还没有场景图",
                subtitle = "阅读时选中一段文字，点「生成图片」即可",
                modifier = Modifier.fillMaxSize().padding(padding)
            )
        } else {
            // Rows are built by index from the current list, so each new emission from the view
            // model rebuilds them against the new list.
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Images without an id are keyed by their file path
                items(
                    images.size,
                    key = ItemKeyLookup({ it.id.ifBlank { it.filePath } }, images),
                    contentType = ItemContentTypeLookup(NullItemContentType, images)
                ) { index ->
                    SceneImageItemContent(images, previewState, pendingDeleteState).Content(this, index)
                }
            }
        }
    }

    // A non-null preview opens the full-image dialog. Dismissing it sets preview to null, which
    // removes the dialog on the next composition.
    preview?.let { scene ->
        ScenePreviewDialog(scene = scene, onDismiss = { preview = null })
    }

    // Confirming calls delete with the image's id and clears the state right away, so the dialog
    // closes before the repository work finishes. The row disappears only when the image flow
    // emits again. A blank id is ignored by the view model, but the dialog still closes.
    pendingDelete?.let { scene ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            icon = { Icon(Icons.Outlined.Delete, contentDescription = null) },
            title = { Text("删除场景图") },
            text = { Text("确定删除这张场景图吗？图片文件也会一并删除。") },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.delete(scene.id)
                        pendingDelete = null
                    },
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = MaterialTheme.colorScheme.error
                    )
                ) { Text("删除") }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }) { Text("取消") }
            }
        )
    }
}

/**
 * Card for one image: a thumbnail, up to three lines of source text, and the chapter/time line,
 * plus the first analysis line when there is one. A tap on the card calls onClick, while the
 * trailing icon button handles its own tap and calls onDelete instead.
 */
@Composable
fun SceneImageCard(
    scene: SceneImage,
    onClick: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier
) {
    Card(
        modifier = modifier.fillMaxWidth().clickable(onClick = onClick),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The image loads from the local file path. Crop fills the 88 dp rounded square, so
            // thumbnails of any aspect ratio line up.
            AsyncImage(
                model = File(scene.filePath),
                contentDescription = "场景图",
                modifier = Modifier.size(88.dp).clip(RoundedCornerShape(8.dp)),
                contentScale = ContentScale.Crop
            )
            // weight(1f) gives the text column the width left over after the fixed thumbnail and
            // the delete button. Long text wraps instead of pushing the button out of the row.
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    text = scene.sourceText,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    text = sceneSubtitle(scene),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // Only the first line of a non-blank analysis is shown. For "A\nB" the row shows
                // "A", and for an analysis that starts with a line break, the shown line is empty.
                if (scene.sceneAnalysis.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = scene.sceneAnalysis.lineSequence().firstOrNull().orEmpty(),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            IconButton(onClick = onDelete) {
                Icon(Icons.Outlined.Delete, contentDescription = "删除")
            }
        }
    }
}

/**
 * Shows the whole image at full dialog width using Fit, with a close button. Back press or a tap
 * outside also reaches onDismiss through the Dialog.
 */
@Composable
private fun ScenePreviewDialog(
    scene: SceneImage,
    onDismiss: () -> Unit
) {
    Dialog(
        onDismissRequest = onDismiss
    ) {
        Surface(
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surface
        ) {
            Column(modifier = Modifier.padding(12.dp)) {
                AsyncImage(
                    model = File(scene.filePath),
                    contentDescription = "场景图",
                    modifier = Modifier.fillMaxWidth(),
                    contentScale = ContentScale.Fit
                )
                TextButton(onClick = onDismiss) { Text("关闭") }
            }
        }
    }
}

/**
 * The zero-based chapter index is shown one-based, so index 0 gives "第 1 章". A positive createdAt
 * adds " · " and the local time in yyyy-MM-dd HH:mm.
 */
private fun sceneSubtitle(scene: SceneImage): String {
    val chapter = "第 ${scene.chapterIndex + 1} 章"
    // A zero or negative timestamp is treated as unknown, which avoids formatting a date near the
    // epoch.
    if (scene.createdAt <= 0L) return chapter
    val time = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        .format(Date(scene.createdAt))
    return "$chapter · $time"
}
