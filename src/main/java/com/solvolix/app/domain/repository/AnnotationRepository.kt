/*
 * Declares storage for a book's annotations: a live Flow per book id, plus suspending add and
 * delete.
 */
package com.solvolix.app.domain.repository

import com.solvolix.app.domain.model.Annotation
import kotlinx.coroutines.flow.Flow

interface AnnotationRepository {
    fun getAnnotations(bookId: String): Flow<List<Annotation>>
    suspend fun addAnnotation(annotation: Annotation)
    suspend fun deleteAnnotation(id: String)
}
