/*
 * Adapts a stream of image entity lists into domain image lists: each collect subscribes to the
 * source afresh and converts every emitted list element by element, caching nothing.
 */
package com.solvolix.app.data.repository

import com.solvolix.app.data.local.entity.CharacterImageEntity
import com.solvolix.app.data.mapper.toDomain
import com.solvolix.app.domain.model.CharacterImage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.map

internal class CharacterImagesFlow(
    private val source: Flow<List<CharacterImageEntity>>
) : Flow<List<CharacterImage>> {
    override suspend fun collect(collector: FlowCollector<List<CharacterImage>>) {
        source.map { entities -> entities.map { it.toDomain() } }.collect(collector)
    }
}
