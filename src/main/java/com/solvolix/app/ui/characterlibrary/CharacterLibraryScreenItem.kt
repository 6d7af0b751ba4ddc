/*
 * Builds the header at the top of the character library list: a job queue banner, the analysis and
 * generation controls, a caption showing the backend mode, result and preprocessing status cards,
 * and a collapsible analysis log. The class gets its inputs through the constructor. The `State`
 * fields are read during composition, so changes to them trigger recomposition. The `ActState` and
 * Boolean fields are plain values fixed for each instance. Each user action is wrapped in a
 * remembered lambda that forwards to the view model, and the generation actions call `ensureBg`
 * before the view model call.
 */
package com.solvolix.app.ui.characterlibrary

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.solvolix.app.domain.model.Character
import com.solvolix.app.domain.tts.TTSProvider
import com.solvolix.app.domain.usecase.BookInitializationOptions
import com.solvolix.app.service.ActState
import com.solvolix.app.service.AnalyzeStatus
import com.solvolix.app.service.MacJob
import com.solvolix.app.service.RunningJob

/**
 * Header item of the character library list: job queue banner, analysis controls and status cards.
 */
internal class CharacterLibraryScreenItem(private val viewModel: CharacterLibraryViewModel, private val allState: ActState, private val bookCoverState: ActState, private val voicesAllState: ActState, private val ensureBg: () -> Unit, private val attrBookState: ActState, private val prevoiceState: ActState, private val analyzeRunningHere: Boolean, private val running: State<RunningJob?>, private val pending: State<List<MacJob>>, private val maxCharacters: State<Int>, private val imagesPerChar: State<Int>, private val characters: State<List<Character>>, private val ttsProvider: State<TTSProvider>, private val coverCandidates: State<List<String>>, private val macMode: State<String>, private val analyzeStatus: State<AnalyzeStatus>, private val bookCoverStatus: State<PreprocStatus>, private val attrBookStatus: State<PreprocStatus>, private val prevoiceStatus: State<PreprocStatus>, private val analyzeLog: State<List<String>>) {
    /**
     * Only the values read from `State` fields here update on recomposition. A change to
     * `allState`, `bookCoverState`, `analyzeRunningHere` or the other plain fields shows up only
     * when a new instance of this class is built.
     */
    @Composable
    public fun invoke(
        item: LazyItemScope
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Keying `remember` on the view model keeps the lambda's identity stable across
            // recompositions, so `QueueBanner` does not see a new callback each time. A new lambda
            // is made only when the view model instance changes.
            val onCancelPending = remember(this@CharacterLibraryScreenItem.viewModel) { { jobId: String -> viewModel.cancelPending(jobId) } }
            val onCancelRunning = remember(this@CharacterLibraryScreenItem.viewModel) { { jobId: String -> viewModel.cancelRunning(jobId) } }
            QueueBanner(running.value, pending.value, onCancelPending, onCancelRunning)
            Spacer(modifier = Modifier.height(12.dp))
            val maxChars = maxCharacters.value
            val ipc = imagesPerChar.value
            val hasCharacters = characters.value.isNotEmpty()
            // This uses identity comparison against `IDLE`. It is true when either the
            // all-characters job or the book-cover job is in any other state. For example,
            // `allState` IDLE with `bookCoverState` not IDLE gives true.
            val anyBusy = (this@CharacterLibraryScreenItem.allState !== ActState.IDLE) || (this@CharacterLibraryScreenItem.bookCoverState !== ActState.IDLE)
            val setMaxCharacters = remember(this@CharacterLibraryScreenItem.viewModel) { MaxCharactersRef(viewModel) }
            val setImagesPerChar = remember(this@CharacterLibraryScreenItem.viewModel) { ImagesPerCharRef(viewModel) }
            val provider = ttsProvider.value
            // Only the number of cover candidates is passed on, not the list itself.
            val coverNum = coverCandidates.value.size
            val openCoverPicker = remember(this@CharacterLibraryScreenItem.viewModel) { OpenCoverPickerRef(viewModel) }
            // Each generation lambda runs `ensureBg()` before the view model call. The lambda is
            // keyed on both `ensureBg` and the view model, so replacing either one produces a
            // fresh lambda.
            val genAll = remember(ensureBg, this@CharacterLibraryScreenItem.viewModel) {
                    {
                        ensureBg()
                        viewModel.generateAll()
                    }
                }
            val genVoicesAll = remember(ensureBg, this@CharacterLibraryScreenItem.viewModel) {
                    {
                        ensureBg()
                        viewModel.generateAllVoices()
                    }
                }
            val attrBook = remember(ensureBg, this@CharacterLibraryScreenItem.viewModel) {
                    {
                        ensureBg()
                        viewModel.attributeBook()
                    }
                }
            val pregenVoiceBook = remember(ensureBg, this@CharacterLibraryScreenItem.viewModel) {
                    {
                        ensureBg()
                        viewModel.pregenVoiceBook()
                    }
                }
            val regenVoiceBook = remember(ensureBg, this@CharacterLibraryScreenItem.viewModel) {
                    {
                        ensureBg()
                        viewModel.regenVoiceBook()
                    }
                }
            // This is the only action that takes an argument. The options object is forwarded to
            // the view model unchanged.
            val generateBookCover = remember(ensureBg, this@CharacterLibraryScreenItem.viewModel) {
                    { options: BookInitializationOptions ->
                        ensureBg()
                        viewModel.generateBookCover(options)
                    }
                }
            // All arguments are positional, so their order must match the parameter order of
            // `AnalyzeControls` exactly. Several adjacent arguments share a type, and swapping
            // them would still compile.
            AnalyzeControls(this@CharacterLibraryScreenItem.allState, this@CharacterLibraryScreenItem.voicesAllState, maxChars, ipc, hasCharacters, anyBusy, provider, setMaxCharacters, setImagesPerChar, genAll, genVoicesAll, this@CharacterLibraryScreenItem.attrBookState, this@CharacterLibraryScreenItem.prevoiceState, attrBook, pregenVoiceBook, regenVoiceBook, this@CharacterLibraryScreenItem.bookCoverState, coverNum, generateBookCover, openCoverPicker)
            Spacer(modifier = Modifier.height(8.dp))
            val macBackendText = "本机 AI 服务状态：${macMode.value}（角色分析走本机 LLM；生图和 TTS 使用当前设置）"
            Text(text = macBackendText, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            val status = analyzeStatus.value
            // Only `Done` and `Failed` produce a card and its spacer. Every other status adds
            // nothing to the column.
            when (status) {
                is AnalyzeStatus.Done -> {
                    Spacer(modifier = Modifier.height(10.dp))
                    // The character count from the status is interpolated into the message; for
                    // example, a count of 5 appears as 5 in the text.
                    val msg = "✓ 分析完成，共 ${status.count} 个角色。点角色卡上的「生成立绘」按需出图。"
                    StatusCard(msg, MaterialTheme.colorScheme.primaryContainer, MaterialTheme.colorScheme.onPrimaryContainer)
                }
                is AnalyzeStatus.Failed -> {
                    Spacer(modifier = Modifier.height(10.dp))
                    val msg = "✗ 分析失败：${status.message}"
                    StatusCard(msg, MaterialTheme.colorScheme.errorContainer, MaterialTheme.colorScheme.onErrorContainer)
                }
                else -> {
                    Unit
                }
            }
            // All three preprocessing cards are always composed, each with a fixed label and its
            // current status value. Whether anything is visible is left to `PreprocStatusCard`.
            PreprocStatusCard("书籍初始化", bookCoverStatus.value)
            PreprocStatusCard("全本预划分角色", attrBookStatus.value)
            PreprocStatusCard("全本预生成语音", prevoiceStatus.value)
            // The log appears only when analysis is running in this place and at least one log
            // line exists. The `State` itself is passed rather than its value, so
            // `AnalyzeLogSection` reads the log during its own composition.
            AnimatedVisibility(visible = analyzeRunningHere && this@CharacterLibraryScreenItem.analyzeLog.value.isNotEmpty()) {
                AnalyzeLogSection(this@CharacterLibraryScreenItem.analyzeLog)
            }
            Spacer(modifier = Modifier.height(4.dp))
            // The divider separates this header from the list items that follow it.
            Divider()
        }
    }
}
