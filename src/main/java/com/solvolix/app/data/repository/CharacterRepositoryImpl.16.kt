package com.solvolix.app.data.repository

import com.solvolix.app.data.local.dao.CharacterDao
import com.solvolix.app.data.local.dao.CharacterImageDao
import com.solvolix.app.data.mapper.toDomain
import com.solvolix.app.domain.model.Character
import com.solvolix.app.domain.repository.CharacterRepository
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class CharacterRepositoryImpl @Inject constructor(
    private val characterDao: CharacterDao,
    private val characterImageDao: CharacterImageDao
) : CharacterRepository {

    override suspend fun getCharactersForBook(bookId: String): List<Character> {
        return characterDao.getCharactersByBookOnce(bookId).map { it.toDomain() }
    }

    override suspend fun getReferenceImageForName(
        bookId: String,
        name: String
    ): File? {
        val trimmed = name.trim()
        if (trimmed.isBlank()) return null

        val characters = characterDao.getCharactersByBookOnce(bookId).map { it.toDomain() }
        // Exact trimmed match wins. Otherwise containment in either direction is used. Blank names
        // are skipped because every string contains "".
        val matched = characters.firstOrNull { it.name.trim() == trimmed }
            ?: characters.firstOrNull { c ->
                c.name.trim().isNotBlank() &&
                    (c.name.trim().contains(trimmed) || trimmed.contains(c.name.trim()))
            }
            ?: return null

        val referenceImage = characterImageDao.getImagesByCharacterOnce(matched.id).firstOrNull()
            ?: return null

        val file = File(referenceImage.filePath)
        // A missing or zero-length file yields null.
        return file.takeIf { it.exists() && it.length() > 0 }
    }

    /**
     * Builds a voice description from keyword hits in the character's role,
     * personality and appearance.
     */
    private fun fallbackVoice(c: Character): String {
        val basis = buildString {
            append(c.role)
            append(c.personality.joinToString("、"))
            append(c.appearance.face)
            append(c.appearance.hair)
            append(c.appearance.body)
            append(c.appearance.notableMarks)
        }
        val femaleHit = listOf("女", "母", "婶", "姐", "妹", "妻", "娘", "妇", "姑", "奶奶")
            .any { basis.contains(it) }
        val maleHit = listOf("男", "父", "叔", "哥", "弟", "丈夫", "爷", "伯", "公子")
            .any { basis.contains(it) }
        // Hits from both lists, or neither, give a neutral voice.
        val gender = when {
            femaleHit && !maleHit -> "女性"
            maleHit && !femaleHit -> "男性"
            else -> "中性"
        }
        // The elder list is checked first, so "奶奶" counts as elder.
        val ageBand = when {
            listOf("老", "年迈", "苍老", "暮年", "爷爷", "奶奶", "花甲")
                .any { basis.contains(it) } -> "年长"
            listOf("学生", "少年", "少女", "年轻", "青年", "孩", "高中", "大学")
                .any { basis.contains(it) } -> "年轻"
            else -> "中年"
        }
        val vibe = when {
            c.personality.any { it.contains("温柔") || it.contains("轻声") || it.contains("文静") } -> "温柔轻柔"
            c.personality.any { it.contains("活泼") || it.contains("开朗") || it.contains("爽朗") } -> "明亮活泼"
            c.personality.any { it.contains("冷") || it.contains("严") } -> "清冷沉稳"
            else -> "自然平稳"
        }
        return "$ageBand${gender}嗓音，$vibe，语速适中"
    }

    private fun normalizeText(text: String): String {
        // CRLF is replaced before lone CR, so a Windows line break becomes one newline, not two.
        return text
            .replace("\r\n", "\n")
            .replace("\r", "\n")
            .replace(Regex("[ \\t]+"), " ")
            .replace(Regex("\\n{4,}"), "\n\n\n")
            .trim()
    }

    private fun stripHtml(html: String): String {
        // Script and style blocks are removed with their content before generic tag stripping.
        // Tags become spaces so neighbouring words do not merge.
        return html.replace(Regex("(?is)<script.*?</script>|<style.*?</style>"), " ")
            .replace(Regex("(?s)<[^>]+>"), " ")
            .replace("&nbsp;", " ")
    }

    /**
     * Stops after maxChunks pieces, and any text past them is dropped. Pieces joined in order
     * reproduce the covered prefix exactly.
     */
    private fun splitText(text: String, chunkSize: Int, maxChunks: Int): List<String> {
        val parts = mutableListOf<String>()
        var start = 0
        while (start < text.length && parts.size < maxChunks) {
            var end = minOf(text.length, start + chunkSize)
            if (end < text.length) {
                // Prefer ending at a paragraph or sentence break past 65% of the chunk
                val paragraphBreak = text.lastIndexOf("\n\n", end).coerceAtMost(end)
                val sentenceBreak = maxOf(
                    text.lastIndexOf("。", end).coerceAtMost(end),
                    text.lastIndexOf(".", end).coerceAtMost(end)
                )
                val bestBreak = maxOf(paragraphBreak, sentenceBreak)
                // A break counts only past 65% of the chunk. With chunkSize 1000 and start 0, it
                // must sit above index 650. A missing break (-1) never passes, so the cut stays at
                // the hard limit.
                if (bestBreak > start + chunkSize * 0.65) {
                    // The +1 keeps the break's first character, either the "。" or one newline of
                    // the pair, at the end of this piece.
                    end = bestBreak + 1
                }
            }
            parts += text.substring(start, end)
            start = end
        }
        return parts
    }

    companion object {
        private fun characterAnalysisMaxTokens(maxCharacters: Int): Int {
            // Scales with clamped count: 5 gives 7700, 1 gives 4100 raised to 6000, and 12 gives
            // 14000.
            return (maxCharacters.coerceIn(1, 12) * 900 + 3200).coerceIn(6000, 16000)
        }

        private fun bookInitMaxTokens(maxCharacters: Int): Int {
            // For example, 1 gives 6200 raised to 8000, and 12 gives 19400.
            return (maxCharacters.coerceIn(1, 12) * 1200 + 5000).coerceIn(8000, 24000)
        }
    }
}
