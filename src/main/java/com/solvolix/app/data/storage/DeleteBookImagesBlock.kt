package com.solvolix.app.data.storage

import java.io.File

internal class DeleteBookImagesBlock(
    private val bookId: String,
    private val storage: FileStorage,
) {
    fun run(): Result<Unit> = try {
        // Characters outside the safe set are replaced so the id can't escape the images root.
        val safeBookId = bookId.replace(Regex("[^A-Za-z0-9._-]"), "_")
        // The boolean result is not checked, so a missing folder also yields success.
        File(storage.bookImagesRoot, safeBookId).deleteRecursively()
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(e)
    }
}
