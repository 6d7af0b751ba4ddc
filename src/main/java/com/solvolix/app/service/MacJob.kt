/*
 * Defines the closed set of background job descriptions, each a data class that holds its inputs
 * and derives a key, a kind and a display title from them. Each key is a fixed subtype prefix
 * followed by the identifying ids, so two jobs of one subtype with equal ids share a key. Several
 * titles substitute placeholder text when the given name is blank.
 */
package com.solvolix.app.service

import com.solvolix.app.domain.usecase.BookInitializationOptions

/**
 * 一个后台任务。
 * - [key] 是任务的身份：角色生图按 characterId、预分析按 bookId。
 * - [kind] 标明任务的种类。
 */
sealed interface MacJob {
    val key: String
    val kind: JobKind
    val title: String

    data class GenerateImages(
        val characterId: String,
        val bookId: String,
        val characterName: String,
        val imagesPerChar: Int,
    ) : MacJob {
        /**
         * Only characterId goes into the key, so two image jobs for the same character share a key
         * regardless of bookId or imagesPerChar.
         */
        override val key get() = "images:$characterId"
        override val kind get() = JobKind.IMAGES
        override val title get() = "生成立绘 · $characterName"
    }

    data class Analyze(
        val bookId: String,
        val bookTitle: String,
        val maxCharacters: Int,
    ) : MacJob {
        override val key get() = "analyze:$bookId"
        override val kind get() = JobKind.ANALYZE
        override val title get() = "分析《$bookTitle》角色"
    }

    data class AttributeChapter(
        val bookId: String,
        val chapterIndex: Int,
        val chapterTitle: String,
        val chapterText: String,
    ) : MacJob {
        override val key get() = "attr:$bookId:$chapterIndex"
        override val kind get() = JobKind.ATTRIBUTE
        /**
         * chapterIndex counts from zero, so a blank title with index 0 shows as chapter 1.
         */
        override val title get() = "分角色标注 · ${chapterTitle.ifBlank { "第 ${chapterIndex + 1} 章" }}"
    }

    data class AttributeBook(
        val bookId: String,
        val bookTitle: String,
    ) : MacJob {
        override val key get() = "attrbook:$bookId"
        override val kind get() = JobKind.ATTRIBUTE_BOOK
        override val title get() = "全本预划分角色 · ${bookTitle.ifBlank { "本书" }}"
    }

    data class PregenVoiceBook(
        val bookId: String,
        val bookTitle: String,
    ) : MacJob {
        override val key get() = "prevoicebook:$bookId"
        override val kind get() = JobKind.PREGEN_VOICE_BOOK
        override val title get() = "全本预生成语音 · ${bookTitle.ifBlank { "本书" }}"
    }

    data class GenerateSceneImage(
        val bookId: String,
        val chapterIndex: Int,
        val sourceText: String,
        val contextText: String,
    ) : MacJob {
        /**
         * The source text enters the key through its String hashCode, so scene jobs for different
         * passages of one chapter normally get separate keys.
         */
        override val key get() = "scene:$bookId:$chapterIndex:${sourceText.hashCode()}"
        override val kind get() = JobKind.SCENE_IMAGE
        /**
         * The title shows at most the first 16 characters of the trimmed source text.
         */
        override val title get() = "生成场景图 · ${sourceText.trim().take(16)}"
    }

    data class GenerateBookCover(
        val bookId: String,
        val bookTitle: String,
        val maxCharacters: Int,
        val imagesPerChar: Int,
        val options: BookInitializationOptions = BookInitializationOptions(),
    ) : MacJob {
        /**
         * Only bookId goes into the key; options, maxCharacters and imagesPerChar do not.
         */
        override val key get() = "bookcover:$bookId"
        override val kind get() = JobKind.BOOK_COVER
        override val title get() = "书籍初始化 · ${bookTitle.ifBlank { "本书" }}"
    }

    data class GenerateAll(
        val bookId: String,
        val bookTitle: String,
        val maxCharacters: Int,
        val imagesPerChar: Int,
    ) : MacJob {
        override val key get() = "all:$bookId"
        override val kind get() = JobKind.ALL
        override val title get() = "一键生成《$bookTitle》角色库"
    }

    data class GenerateVoices(
        val bookId: String,
        /** null == 整本兜底；非空 == 只补这些 characterId。 */
        val onlyIds: List<String>?,
        val force: Boolean,
        val displayName: String,
    ) : MacJob {
        /**
         * With ids the key drops bookId and keeps list order: ["a","b"] gives "voices:a,b", while
         * ["b","a"] gives a different key, and an empty list gives "voices:".
         */
        override val key get() = if (onlyIds == null) "voicesAll:$bookId" else "voices:${onlyIds.joinToString(",")}"
        override val kind get() = JobKind.VOICES
        override val title get() = displayName
    }
}
