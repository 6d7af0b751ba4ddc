/*
 * Splits a chapter's paragraphs into pages by measuring each one with Compose's TextMeasurer at
 * the reader's font, line spacing, indent and alignment. When a paragraph overflows a page, it is
 * cut at a line boundary, moved back to a nearby sentence end where one exists. calculatePages
 * walks a queue of paragraphs and adds measured heights against each page's budget. It returns a
 * flat list of paragraph pieces, page spans of indices into that list, and a parallel flag list
 * marking pieces that continue the previous one. rebuildTextFrom joins the same pieces and flags
 * back into text, so the three outputs belong together; getPageRange and getTotalPages only read
 * the page list.
 */
package com.solvolix.app.ui.reader

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextIndent
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvolix.app.domain.model.isReaderImageMarker
import kotlin.math.roundToInt

/**
 * 分页计算 - 基于真实测量的文本分页
 */
object TextPaginationHelper {

    /**
     * 基于 TextMeasurer 的真实测量结果分页，放不下的段落按行拆分到下一页
     */
    fun calculatePages(
        paragraphs: List<String>,
        textMeasurer: TextMeasurer,
        density: Density,
        fontSize: Int,
        fontFamily: FontFamily = FontFamily.Default,  // 接受字体参数
        lineSpacing: Float,
        availableWidth: Dp,
        availableHeight: Dp,
        showTitle: Boolean = false,
        titleHeight: Dp = 0.dp,
        paragraphSpacing: Dp = 12.dp,
        firstLineIndent: Int = 2,
        textAlign: TextAlign = TextAlign.Justify,
        pagePadding: Dp = 16.dp,
        pageNumberHeight: Dp = 20.dp
    ): PaginationResult {

        // With no input the three result lists are empty, so callers see zero pages.
        if (paragraphs.isEmpty()) return PaginationResult(emptyList(), emptyList(), emptyList())

        val widthPx = with(density) { availableWidth.toPx() }
        val heightPx = with(density) { availableHeight.toPx() }
        val spacingPx = with(density) { paragraphSpacing.toPx() }
        val paddingPx = with(density) { pagePadding.toPx() }
        val pageNumPx = with(density) { pageNumberHeight.toPx() }
        // 仅在显示标题时，首页需要扣除标题高度
        val titlePx = if (showTitle) with(density) { titleHeight.toPx() } else 0f

        // 正文区域宽度 = 页面宽度 - 左右边距，再预留 2 px 容差，结果不小于 0
        val paddingTotal = paddingPx * 2
        val safetyMarginPx = 2
        // Example: 400 dp wide at density 2 with 16 dp padding gives 800 - 64 = 736 px, and the 2
        // px margin leaves 734 px of line width.
        val contentWidthPx = ((widthPx - paddingTotal).roundToInt() - safetyMarginPx).coerceAtLeast(0)

        // 首页可用高度：如果显示标题，从总高度中减去标题高度
        val firstPageTotalHeight = heightPx - paddingPx * 2 - titlePx - pageNumPx
        // 非首页可用高度：直接减去页面内边距和页码区高度
        val normalPageTotalHeight = heightPx - paddingPx * 2 - pageNumPx

        // Line height scales with lineSpacing (16 sp at 1.5 gives 24 sp), and the first line of
        // every measured string, continuation pieces included, is indented by fontSize ×
        // firstLineIndent sp (16 sp with 2 gives 32 sp).
        val style = TextStyle(
            fontSize = fontSize.sp,
            fontFamily = fontFamily,  // 使用传入的字体
            textAlign = textAlign,
            lineHeight = (fontSize * lineSpacing).sp,
            textIndent = TextIndent(
                firstLine = (fontSize * firstLineIndent).sp,
                restLine = 0.sp
            )
        )

        // Only the width is bounded, so each measurement reports the full wrapped height and every
        // line of the paragraph, which the split step relies on.
        val constraints = Constraints(
            minWidth = 0,
            maxWidth = contentWidthPx,
            minHeight = 0,
            maxHeight = Int.MAX_VALUE
        )

        // Each PageRange added below runs from pageStartIndex up to, but not including, the
        // current size of resultParagraphs, so pages are contiguous, non-overlapping slices of
        // that list.
        val resultPages = mutableListOf<PageRange>()
        // 收集最终的段落列表（包括拆分后的）
        val resultParagraphs = mutableListOf<String>()
        // 标记拆分出的段落及其是否为续段（用于保持缩进逻辑）
        val isContinuationSegment = mutableListOf<Boolean>()

        // 创建待处理段落队列：存储 (段落文本, 是否为续段)
        // 将空段落提前过滤掉
        val paragraphQueue = ArrayDeque<Pair<String, Boolean>>()
        // Original paragraphs enter the queue flagged false. Pieces split off later are pushed
        // back at the front flagged true, so they are laid out next.
        paragraphQueue.addAll(
            paragraphs.filter { it.isNotEmpty() }.map { it to false }
        )

        // 使用一个估算的平均行高作为基础参考，但每次判断用精确值
        val fallbackLineHeight = try {
            // The height of one measured line is the smallest useful space: whenever less than
            // this remains, the page counts as full. If measuring fails, a line height is
            // estimated from fontSize × lineSpacing read as dp.
            val dummy = textMeasurer.measure("A", style = style)
            dummy.size.height.toFloat()
        } catch (_: Exception) {
            with(density) { (fontSize * lineSpacing).dp.toPx() }
        }

        // pageStartIndex marks where the open page begins in resultParagraphs,
        // currentCumulativeHeight is the height already used on it, and currentPageIndex only
        // decides whether the first-page budget applies.
        var pageStartIndex = 0
        var currentCumulativeHeight = 0f
        var currentPageIndex = 0

        while (paragraphQueue.isNotEmpty()) {
            // 计算当前页和后续页的可用高度
            val isFirstPage = currentPageIndex == 0
            val baseAvailableHeight = if (isFirstPage) firstPageTotalHeight else normalPageTotalHeight

            // 当前页已满，开始新页
            if (currentCumulativeHeight > 0f && (baseAvailableHeight - currentCumulativeHeight) < fallbackLineHeight) {
                // Example: a 500 px budget with 480 px used and a 30 px line leaves 20 px, so the
                // page closes before the next paragraph is taken; the size check avoids adding an
                // empty range.
                if (pageStartIndex < resultParagraphs.size) {
                    resultPages.add(PageRange(pageStartIndex, resultParagraphs.size))
                }
                currentPageIndex++
                pageStartIndex = resultParagraphs.size
                currentCumulativeHeight = 0f
                continue
            }

            // 存储 (段落文本, 是否为续段)
            val item = paragraphQueue.removeFirst()
            val paragraphText = item.first
            val isContinuation = item.second
            // The trimmed text is what gets stored and measured, so the source paragraph's leading
            // and trailing whitespace is dropped.
            val trimmedText = paragraphText.trim()

            // 去除首尾空白后为空的段落直接跳过
            if (trimmedText.isEmpty()) continue

            // 图片段落（\u0001IMG\u0001文件名）独占一页：不参与文本测量
            if (trimmedText.isReaderImageMarker()) {
                // Text already on the open page is closed as its own page first, so the marker
                // ends up alone on a one-item page and the following text starts a fresh page.
                if (pageStartIndex < resultParagraphs.size) {
                    resultPages.add(PageRange(pageStartIndex, resultParagraphs.size))
                    currentPageIndex++
                }
                resultParagraphs.add(trimmedText)
                isContinuationSegment.add(false)
                resultPages.add(PageRange(resultParagraphs.size - 1, resultParagraphs.size))
                currentPageIndex++
                pageStartIndex = resultParagraphs.size
                currentCumulativeHeight = 0f
                continue
            }

            // 段落内部处理 - 支持一段文字分多页
            var completed = false
            while (!completed) {
                // 测量当前段落
                val result = try {
                    textMeasurer.measure(trimmedText, style = style, constraints = constraints)
                } catch (e: Exception) {
                    // If measuring fails, the piece stays whole on the current page and counts as
                    // one line, without any check against the remaining space.
                    resultParagraphs.add(trimmedText)
                    isContinuationSegment.add(isContinuation)
                    completed = true
                    currentCumulativeHeight += fallbackLineHeight
                    break
                }

                // The spacing above is added unless this piece is the first thing on the page.
                var paragraphHeight = result.size.height.toFloat()
                // 第二段及以后才加段间距
                if (currentCumulativeHeight > 0f) {
                    paragraphHeight += spacingPx
                }

                // Case A: 整个段落都能放得下
                if (currentCumulativeHeight + paragraphHeight <= baseAvailableHeight) {
                    // Case A only appends; the page stays open for more paragraphs.
                    resultParagraphs.add(trimmedText)
                    isContinuationSegment.add(isContinuation)
                    currentCumulativeHeight += paragraphHeight
                    completed = true
                }
                // Case B: 当前页剩余空间不值得拆分（首页/续页都适用）
                else if (
                    (baseAvailableHeight - currentCumulativeHeight -
                            (if (currentCumulativeHeight > 0) spacingPx else 0f)) < fallbackLineHeight
                ) {
                    // 剩余空间不足一行，整段推到下一页
                    paragraphQueue.addFirst(trimmedText to isContinuation)
                    // The paragraph was put back at the front of the queue, so closing the page
                    // and looping lays it out again on a fresh page with the full budget.
                    if (pageStartIndex < resultParagraphs.size) {
                        resultPages.add(PageRange(pageStartIndex, resultParagraphs.size))
                    } else if (currentCumulativeHeight == 0f) {
                        // 防死循环：当前页为空但段落连一行都放不下，强制放入
                        val forceItem = paragraphQueue.removeFirst()
                        // This is reached only when the page is empty and even its full budget is
                        // under one line; placing the paragraph alone on its own page guarantees
                        // the loop makes progress.
                        resultParagraphs.add(forceItem.first)
                        isContinuationSegment.add(forceItem.second)
                        resultPages.add(PageRange(pageStartIndex, resultParagraphs.size))
                    }
                    currentPageIndex++
                    pageStartIndex = resultParagraphs.size
                    currentCumulativeHeight = 0f
                    completed = true
                }
                // Case C: 需要拆分段落 - 使用 remainingHeight 找到能放下的行数
                else {
                    // 使用剩余空间找断点，而不是整页正文高度
                    val remainingPageHeight =
                        baseAvailableHeight - currentCumulativeHeight -
                            (if (currentCumulativeHeight > 0) spacingPx else 0f)
                    // 最后一个能放下的行；若没有超出的行则视为无法拆分
                    var validLines = -1
                    // Finds the first line whose bottom passes the remaining height, with 1 px of
                    // tolerance; the line before it is the last one kept. If the first line
                    // already overflows, or no line does, validLines stays below zero and the
                    // split is abandoned.
                    for (i in 0 until result.lineCount) {
                        if (result.getLineBottom(i) > remainingPageHeight + 1f) {
                            validLines = i - 1
                            break
                        }
                    }

                    if (validLines >= 0) {
                        // 拆分成功
                        val splitIndex = result.getLineEnd(validLines, visibleEnd = true)
                        // splitIndex is the visible end of the last kept line, and the preferred
                        // offset may move it earlier to a sentence end. For text of two or more
                        // characters, the clamp keeps at least one character on each side.
                        val maxOffset = (trimmedText.length - 1).coerceAtLeast(1)
                        val splitPoint = findPreferredSplitOffset(trimmedText, splitIndex).coerceIn(1, maxOffset)

                        // If substring throws, the whole piece stays on this page, nothing is
                        // carried over, and the page still closes.
                        val (currentPart, remainingPart) = runCatching {
                            // Spaces at the break stay at the head's end, so head and tail rejoin to the paragraph.
                            val tail = trimmedText.substring(splitPoint).trimStart()
                            val head = trimmedText.substring(0, trimmedText.length - tail.length)
                            head to tail
                        }.getOrElse {
                            // 拆分失败，整段留在当前页
                            trimmedText to ""
                        }

                        // 添加当前页
                        if (currentPart.isNotBlank()) {
                            resultParagraphs.add(currentPart)
                            isContinuationSegment.add(isContinuation)
                        }

                        // 剩余部分推到队列头部（标记为续段）
                        if (remainingPart.isNotBlank()) {
                            // The tail is trimmed and queued at the front as a continuation, so it
                            // opens the next page and rebuildTextFrom joins it without a line
                            // break.
                            paragraphQueue.addFirst(remainingPart.trim() to true)
                        }

                        // 换页
                        resultPages.add(PageRange(pageStartIndex, resultParagraphs.size))
                        // After a split the page always closes, because the head filled it up to
                        // the last line that fits.
                        currentPageIndex++
                        pageStartIndex = resultParagraphs.size
                        currentCumulativeHeight = 0f
                        completed = true
                    } else {
                        // 无法拆分，整段推到下一页
                        paragraphQueue.addFirst(trimmedText to isContinuation)
                        // This is the same handling as Case B: the paragraph moves whole to a
                        // fresh page, or is forced alone onto an empty page so the loop cannot
                        // stall.
                        if (pageStartIndex < resultParagraphs.size) {
                            resultPages.add(PageRange(pageStartIndex, resultParagraphs.size))
                        } else if (currentCumulativeHeight == 0f) {
                            // 防死循环：当前页为空但段落无法拆分，强制放入
                            val forceItem = paragraphQueue.removeFirst()
                            resultParagraphs.add(forceItem.first)
                            isContinuationSegment.add(forceItem.second)
                            resultPages.add(PageRange(pageStartIndex, resultParagraphs.size))
                        }
                        currentPageIndex++
                        pageStartIndex = resultParagraphs.size
                        currentCumulativeHeight = 0f
                        completed = true
                    }
                }
            }
        }

        // 将剩余段落添加到最后一页
        if (pageStartIndex < resultParagraphs.size) {
            // This closes the last open page, which no earlier step closed because the queue ran
            // out.
            resultPages.add(PageRange(pageStartIndex, resultParagraphs.size))
        }

        // The flags line up one-to-one with resultParagraphs, because every append to one list is
        // paired with an append to the other.
        return PaginationResult(resultParagraphs, resultPages, isContinuationSegment)
    }

    /**
     * 获取指定页的 PageRange
     */
    fun getPageRange(pageIndex: Int, pages: List<PageRange>): PageRange? {
        // Returns null for any index outside the page list, including negative ones.
        return pages.getOrNull(pageIndex)
    }

    /**
     * 获取总页数
     */
    fun getTotalPages(pages: List<PageRange>): Int {
        return pages.size
    }

    /**
     * 把已处理好的段落列表从某个段落索引开始重新拼回文本。
     * 与 `paragraphIsContinuation` 一起使用时，续段前不插入换行。
     */
    fun rebuildTextFrom(
        processedParagraphs: List<String>,
        paragraphIsContinuation: List<Boolean>,
        startIndex: Int
    ): String {
        // A start outside the list, which covers every start on an empty list, yields an empty
        // string.
        if (startIndex !in processedParagraphs.indices) return ""
        return buildString {
            for (i in startIndex until processedParagraphs.size) {
                // Each piece loses its leading whitespace, and empty pieces are skipped without
                // adding a separator.
                val paragraph = processedParagraphs[i].trimStart()
                if (paragraph.isEmpty()) continue
                // A line break goes before each piece that is not a continuation, except the first
                // piece written; a piece with no flag counts as a new paragraph. Example: pieces
                // A, B, C flagged false, false, true, starting at index 0, give A, a line break,
                // then BC.
                if (this.isNotEmpty() && (i !in paragraphIsContinuation.indices || !paragraphIsContinuation[i])) {
                    append('\n')
                }
                append(paragraph)
            }
        }
    }

    // ── 句子结束标点集合（用于段落拆分时定位句末位置）────────────────────
    private val sentenceBreakChars = setOf(
        '\u3002', '\uFF01', '\uFF1F', '\uFF1B',  // 。！？；
        '.', '!', '?', ';'
    )
    /**
     * These closing quotes and brackets may follow sentence punctuation, and the split moves past
     * them so they stay with their sentence.
     */
    private val trailingQuoteChars =
        setOf('\u201D', '"', '\u2019', '\'', '\u300D', '\u300F', '\u300B', '\u3011')

    // 在理想断点之前 40 个字符内寻找句末标点（连同其后的引号），找不到则使用理想断点
    private fun findPreferredSplitOffset(text: String, idealOffset: Int): Int {
        if (text.isEmpty()) return 0
        return runCatching {
            // Example: for the text Stop." Then go with ideal offset 12, the scan starts at index
            // 11 and walks back to the period at 4. It skips the quote at 5 and returns 6, so the
            // break falls right after the closing quote.
            var location = idealOffset.coerceIn(1, text.length)
            // The window limits how far back a split can move to at most 40 characters before the
            // ideal break; any skipped quotes then move it forward again.
            val minPreferredOffset = (location - 40).coerceAtLeast(0)
            var cursor = (location - 1).coerceIn(0, text.lastIndex)
            while (cursor >= minPreferredOffset) {
                // The scan runs backward, so the punctuation nearest the ideal break wins.
                if (text.getOrNull(cursor) in sentenceBreakChars) {
                    var nextOffset = (cursor + 1).coerceAtMost(text.length)
                    while (nextOffset < text.length && text.getOrNull(nextOffset) in trailingQuoteChars) {
                        nextOffset++
                    }
                    location = nextOffset.coerceIn(1, text.length)
                    break
                }
                cursor--
            }
            location
        }.getOrElse {
            // If anything in the scan throws, the ideal offset is used, clamped into 1 to the text
            // length.
            idealOffset.coerceIn(1, text.length)
        }
    }
}
