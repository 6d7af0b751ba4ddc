/*
 * Renders a chapter's speaker-attribution panel in Compose: a header row with a re-attribute
 * button, a divider, then either a color legend with a lazy list of span rows or a placeholder
 * message. All inputs are fixed constructor values, so a caller builds a new instance with current
 * state and calls it as a composable through invoke. The reloading flag disables the button, swaps
 * its label for a spinner and, when there are no spans, picks the waiting message over the
 * instructions. Playback and re-attribution are left to the supplied callbacks.
 */
package com.solvolix.app.ui.reader

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.solvolix.app.domain.model.SpeakerSpan

class SpeakerAttributionContent(
    private val readerContentColor: Color,
    private val spans: List<SpeakerSpan>,
    private val reloading: Boolean,
    private val cachedAudioSpans: Set<Int>,
    private val onPlayCachedSpan: (globalIndex: Int) -> Unit,
    private val onReattribute: () -> Unit,
) {
    /**
     * Must run inside a composable context, since it reads MaterialTheme and takes its typography
     * and primary color from the enclosing theme.
     */
    @Composable
    operator fun invoke() {
            Column {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, top = 12.dp, end = 8.dp, bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "说话人分段（本章 · 旁白兜底后）",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium,
                        color = readerContentColor,
                    )
                    // Disabled while reloading, so a second re-attribution request can't start
                    // until the caller passes reloading as false again.
                    TextButton(
                        onClick = onReattribute,
                        enabled = !reloading,
                    ) {
                        // The 18dp spinner stands in for the label, so the header row stays about
                        // the same height while work is in progress.
                        if (reloading) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                strokeWidth = 2.dp,
                            )
                        } else {
                            Text("重新分段")
                        }
                    }
                }
            Divider(color = readerContentColor.copy(alpha = 0.22f))
            if (spans.isNotEmpty()) {
                // Narration and body colors come from the reader's content color at lower alpha,
                // so they follow the reader theme, while the female and male accents are fixed.
                val narrationFg = readerContentColor.copy(alpha = 0.5f)
                val femaleFg = Color(0xFF3E8E76)
                val maleFg = Color(0xFFB0863A)
                val audioFg = MaterialTheme.colorScheme.primary
                val body = readerContentColor.copy(alpha = 0.6f)
                Text(
                    text = "青=女声，赭金=男声，灰=旁白叙述。右侧音量图标表示已有语音，可点句段播放。",
                    style = MaterialTheme.typography.bodySmall,
                    color = body,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                )
                // Scroll position is remembered across recompositions of this call site.
                val spanListState = rememberLazyListState()
                LazyColumn(state = spanListState) {
                    // Each row gets its list position plus the whole cached-audio set and the play
                    // callback, so showing the audio icon and handling taps are left to
                    // SpeakerSpanRow.
                    itemsIndexed(spans) { index, span ->
                        SpeakerSpanRow(
                            index = index,
                            span = span,
                            cachedAudioSpans = cachedAudioSpans,
                            femaleAccent = femaleFg,
                            maleAccent = maleFg,
                            onPlayCachedSpan = onPlayCachedSpan,
                            primaryTextColor = readerContentColor,
                            narrationFg = narrationFg,
                            audioReadyFg = audioFg,
                        )
                    }
                }
            } else {
                val bodyFg = readerContentColor.copy(alpha = 0.8f)
                // With no spans, the reloading flag chooses between the in-progress message and
                // instructions naming both ways to produce span data.
                Text(
                    text = if (reloading) {
                        "正在用 LLM 重新分段，请稍候…"
                    } else {
                        "本章还没有说话人分段数据。\n" +
                            "可点右上角「重新分段」用 LLM 现在生成，" +
                            "或在本章「开始朗读」（分角色模式）时自动生成。"
                    },
                    modifier = Modifier.padding(16.dp),
                    color = bodyFg,
                )
            }
        }
    }
}
