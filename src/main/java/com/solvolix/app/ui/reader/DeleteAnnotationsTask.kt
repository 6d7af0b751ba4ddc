package com.solvolix.app.ui.reader

/** Deletes the given annotations one by one. */
internal class DeleteAnnotationsTask(private val ids: List<String>, private val model: ReaderViewModel) {
    suspend fun run() {
        // Runs sequentially, and a failure stops the loop, leaving later ids undeleted.
        ids.forEach { model.annotationRepository.deleteAnnotation(it) }
    }
}
