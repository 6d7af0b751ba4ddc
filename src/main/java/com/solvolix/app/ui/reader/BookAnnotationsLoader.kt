package com.solvolix.app.ui.reader

/**
 * Collects the book's annotations into [ReaderViewModel._annotations] so
 * highlights/notes render in the reader. The per-emission work lives in
 * [LoadedAnnotationsCollector].
 */
internal class BookAnnotationsLoader(private val model: ReaderViewModel, private val bookId: String) {
    suspend fun load() {
        // Suspends while the repository flow emits and returns only when it completes.
        model.annotationRepository.getAnnotations(bookId).collect(LoadedAnnotationsCollector(model))
    }
}
