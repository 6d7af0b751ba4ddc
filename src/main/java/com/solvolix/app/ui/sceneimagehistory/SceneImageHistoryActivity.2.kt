package com.solvolix.app.ui.sceneimagehistory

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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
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
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SceneImageHistoryScreen(
    viewModel: SceneImageHistoryViewModel,
    bookTitle: String,
    onBackClick: () -> Unit
) {
    // The list recomposes whenever the view model emits, and an empty list shows the empty state
    // instead.
    val images by viewModel.images.collectAsState()

    // Both dialogs are driven by these states and are drawn outside the Scaffold, so they overlay
    // the list. Both can be set at once.
    var preview by remember { mutableStateOf<SceneImage?>(null) }
    var pendingDelete by remember { mutableStateOf<SceneImage?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(text = if (bookTitle.isBlank()) "场景图" else "$bookTitle · 场景图") },
                navigationIcon = { IconButton(onClick = onBackClick) {} }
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
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Images without an id are keyed by their file path
                items(images, key = { it.id.ifBlank { it.filePath } }) { scene ->
                    SceneImageCard(
                        scene = scene,
                        onClick = { preview = scene },
                        onDelete = { pendingDelete = scene }
                    )
                }
            }
        }
    }

    preview?.let { scene ->
        ScenePreviewDialog(scene = scene, onDismiss = { preview = null })
    }

    // Deletion needs confirmation. The dialog stays open while pendingDelete is non-null, and
    // confirming clears it after asking the view model to delete by id.
    pendingDelete?.let { scene ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            icon = {},
            title = {},
            text = {},
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.delete(scene.id)
                        pendingDelete = null
                    },
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = MaterialTheme.colorScheme.error
                    )
                ) {}
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }) {}
            }
        )
    }
}

@Composable
fun SceneImageCard(
    scene: SceneImage,
    onClick: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Tapping anywhere on the card opens the preview. The delete button handles its own taps.
    Card(
        modifier = modifier.fillMaxWidth().clickable(onClick = onClick),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The stored file is loaded from disk and cropped to a fixed 88dp square, so any
            // aspect ratio fills the thumbnail.
            AsyncImage(
                model = File(scene.filePath),
                contentDescription = "场景图",
                modifier = Modifier.size(88.dp).clip(RoundedCornerShape(8.dp)),
                contentScale = ContentScale.Crop
            )
            // weight(1f) gives the text the space left between the thumbnail and the delete
            // button.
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
                // A blank analysis adds neither spacer nor text, keeping the card height tight.
                // Only its first line is shown, cut to one line.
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
            IconButton(onClick = onDelete) {}
        }
    }
}

@Composable
private fun ScenePreviewDialog(
    scene: SceneImage,
    onDismiss: () -> Unit
) {
    Dialog(
        onDismissRequest = onDismiss
    ) {
        Surface(
            shape = androidx.compose.material3.MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surface
        ) {
            Column(modifier = Modifier.padding(12.dp)) {
                // The preview uses Fit at full width so the whole image is visible, unlike the
                // cropped thumbnail.
                AsyncImage(
                    model = File(scene.filePath),
                    contentDescription = "场景图",
                    modifier = Modifier.fillMaxWidth(),
                    contentScale = ContentScale.Fit
                )
                TextButton(onClick = onDismiss) {}
            }
        }
    }
}

/**
 * Builds the line under the source text. chapterIndex is zero-based, so index 0 shows as chapter
 * 1. createdAt is read as epoch milliseconds; zero or negative means no timestamp and only the
 * chapter is shown.
 */
private fun sceneSubtitle(scene: SceneImage): String {
    val chapter = "第 ${scene.chapterIndex + 1} 章"
    if (scene.createdAt <= 0L) return chapter
    // A new formatter per call, using the device locale and time zone, for example "2024-01-05
    // 09:30" (illustrative). SimpleDateFormat instances are not thread-safe, so one should not be
    // shared.
    val time = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        .format(Date(scene.createdAt))
    return "$chapter · $time"
}
