/*
 * Wraps an entity-list flow so collectors receive domain characters instead; every collector
 * starts its own collection of the source.
 */
package com.solvolix.app.data.repository

import com.solvolix.app.data.local.entity.CharacterEntity
import com.solvolix.app.data.mapper.toDomain
import com.solvolix.app.domain.model.Character
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.map

internal class CharactersFlow(
    private val source: Flow<List<CharacterEntity>>
) : Flow<List<Character>> {
    /**
     * Each list keeps its order and length.
     */
    override suspend fun collect(collector: FlowCollector<List<Character>>) {
        source.map { entities -> entities.map { it.toDomain() } }.collect(collector)
    }
}
