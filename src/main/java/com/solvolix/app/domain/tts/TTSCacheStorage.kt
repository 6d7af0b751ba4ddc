/*
 * Resolves the persistent TTS audio directory under filesDir, and on every lookup moves segments
 * left in the old cacheDir location into it.
 */
package com.solvolix.app.domain.tts

import android.content.Context
import java.io.File

/**
 * TTS 分段音频的持久化目录，位于 `filesDir`（不受系统「清除缓存」策略影响）。
 */
object TTSCacheStorage {

    private const val ROOT_DIR = "tts_audio"
    private const val SEGMENTS_DIR = "tts_segments"

    /**
     * 音频根目录：`filesDir/tts_audio`，每次调用时确保目录存在并迁移旧 cache 下的分段数据。
     */
    fun persistentRoot(context: Context): File = File(context.filesDir, ROOT_DIR).apply {
        mkdirs()
        migrateLegacyCache(context, this)
    }

    /**
     * 若存在旧版 `cacheDir/tts_segments` 且新位置尚无对应目录，则迁移（先 rename，失败再拷贝其中的文件）。
     */
    private fun migrateLegacyCache(context: Context, target: File) {
        val legacy = File(context.cacheDir, SEGMENTS_DIR)
        val dest = File(target, SEGMENTS_DIR)
        // Runs only when the old folder exists and the new one does not. Once dest exists, even
        // after a partial copy, later calls skip migration.
        if (!legacy.isDirectory || dest.exists()) return
        val renamed = legacy.renameTo(dest)
        if (!renamed) {
            runCatching {
                dest.mkdirs()
                // Copies top-level files only and leaves the originals in place. copyTo with
                // overwrite false throws on an existing name, and runCatching swallows that,
                // ending the loop.
                legacy.listFiles()?.forEach { f ->
                    if (f.isFile) f.copyTo(File(dest, f.name), overwrite = false)
                }
            }
        }
    }
}
