/*
 * Deletes an image file at an optional path. A null, empty or missing path is a success, and the
 * call fails only when the file survives the delete attempt.
 */
package com.solvolix.app.data.storage

import java.io.File
import java.io.IOException

internal class DeleteCharacterImageFileBlock(
    private val filePath: String?,
) {
    fun run(): Result<Unit> = try {
        if (filePath.isNullOrEmpty()) return Result.success(Unit)
        val file = File(filePath)
        if (!file.exists()) return Result.success(Unit)
        if (!file.delete() && file.exists()) {
            return Result.failure(IOException("无法删除角色立绘图片：$filePath"))
        }
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(e)
    }
}
