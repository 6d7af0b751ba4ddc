/*
 * Stores and reads a book's annotations through the DAO, turning entities into domain objects on
 * the way out and back into entities on the way in. Reads are a stream that re-maps every list the
 * DAO emits, while adds and deletes are one-shot suspend calls.
 */
package com.solvolix.app.data.repository

import com.solvolix.app.data.local.dao.AnnotationDao
import com.solvolix.app.data.local.entity.AnnotationEntity
import com.solvolix.app.domain.model.Annotation
import com.solvolix.app.domain.repository.AnnotationRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

@Singleton
class AnnotationRepositoryImpl @Inject constructor(
    private val annotationDao: AnnotationDao
) : AnnotationRepository {

    /**
     * Each emission is mapped as a whole list, so the result keeps the DAO's order and size.
     */
    override fun getAnnotations(bookId: String): Flow<List<Annotation>> =
        annotationDao.getByBook(bookId).map { it.map { e -> e.toDomain() } }

    override suspend fun addAnnotation(annotation: Annotation) {
        annotationDao.insert(annotation.toEntity())
    }

    override suspend fun deleteAnnotation(id: String) {
        annotationDao.deleteById(id)
    }

    // ─── Mappers ────────────────────────────────────────────────────────────────

    private fun AnnotationEntity.toDomain() = Annotation(
        id = id, bookId = bookId, chapterIndex = chapterIndex,
        startPara = startPara, startChar = startChar,
        endPara = endPara, endChar = endChar,
        text = text, note = note, createdAt = createdAt
    )

    private fun Annotation.toEntity() = AnnotationEntity(
        id = id, bookId = bookId, chapterIndex = chapterIndex,
        startPara = startPara, startChar = startChar,
        endPara = endPara, endChar = endChar,
        text = text, note = note, createdAt = createdAt
    )
}
