/*
 * Draws one speaker span of the current chapter as a row, with the speaker name above the span
 * text, coloured by narration and gender. The index is the span's position and is checked against
 * cachedAudioSpans. Only a span with cached audio gets the play icon and a click handler, which
 * calls onPlayCachedSpan with that index.
 */
package com.solvolix.app.ui.reader

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.solvolix.app.domain.model.SpeakerSpan

/**
 * 说话人分段的一行：说话人（女声青、男声赭金、旁白灰）与文字；已有语音的句段带音量图标，点击播放。
 */
@Composable
internal fun SpeakerSpanRow(
    index: Int,
    span: SpeakerSpan,
    cachedAudioSpans: Set<Int>,
    femaleAccent: Color,
    maleAccent: Color,
    onPlayCachedSpan: (Int) -> Unit,
    primaryTextColor: Color,
    narrationFg: Color,
    audioReadyFg: Color,
) {
    val cached = index in cachedAudioSpans
    // Narration is checked first, so the narrator keeps its colour whatever gender it carries. Any
    // gender other than the two listed falls back to the primary text colour.
    val speakerColor = when {
        span.speaker == "旁白" -> narrationFg
        span.gender == "女" -> femaleAccent
        span.gender == "男" -> maleAccent
        else -> primaryTextColor
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (cached) Modifier.clickable(onClick = PlayCachedSpanAction(onPlayCachedSpan, index)) else Modifier)
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the text take the remaining width, so the icon stays at the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(span.speaker, color = speakerColor, style = MaterialTheme.typography.labelMedium)
            Text(
                span.text,
                color = if (span.speaker == "旁白") narrationFg else primaryTextColor,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        if (cached) {
            Icon(
                Icons.AutoMirrored.Filled.VolumeUp, contentDescription = "播放", tint = audioReadyFg,
                modifier = Modifier.size(20.dp),
            )
        }
    }
}
