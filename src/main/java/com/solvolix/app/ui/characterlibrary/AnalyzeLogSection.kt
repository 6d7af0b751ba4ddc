/*
 * Shows analysis log messages in a card as a scrollable list capped at 160 dp tall. When the
 * message count changes, a launched effect scrolls the shared list state to the newest entry, so
 * the effect and the list must use the same state object.
 */
package com.solvolix.app.ui.characterlibrary

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Takes State rather than a plain list, so reading value here makes this composable recompose when
 * the log changes.
 */
@Composable
internal fun AnimatedVisibilityScope.AnalyzeLogSection(analyzeLog: State<List<String>>) {
    Column {
        Spacer(Modifier.height(8.dp))
        // Remembered across recompositions and passed to both the effect and the LazyColumn, so
        // scroll commands reach the list on screen.
        val logState = rememberLazyListState()

        // Auto-scroll when new logs are added
        LaunchedEffect(analyzeLog.value.size) {
            // Keyed on size, so a same-length replacement list does not rescroll; the empty check
            // prevents scrolling to index -1. Targets the last index, e.g. five messages scroll to
            // item 4.
            scrollLogToLatest(analyzeLog, logState)
        }

        Card(
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
        ) {
            // The height cap makes long logs scroll inside the card instead of growing the layout.
            // The padding comes after the cap, so it sits inside those 160 dp.
            LazyColumn(

                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 160.dp)
                    .padding(10.dp),
                state = logState,
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                items(analyzeLog.value) { msg ->
                    Text(
                        text = msg,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    }
}
