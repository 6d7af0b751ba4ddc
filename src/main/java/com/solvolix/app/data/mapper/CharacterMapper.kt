/*
 * Converts characters and their generated images between storage entities and domain models. A
 * character's appearance and personality are kept in the entity as JSON strings. They are encoded
 * and decoded with one shared Gson instance and a List<String> type token declared at the bottom
 * of the file. Image records are copied field for field.
 */
package com.solvolix.app.data.mapper

import com.solvolix.app.data.local.entity.CharacterEntity
import com.solvolix.app.data.local.entity.CharacterImageEntity
import com.solvolix.app.domain.model.Character
import com.solvolix.app.domain.model.CharacterAppearance
import com.solvolix.app.domain.model.CharacterImage
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

fun CharacterEntity.toDomain(): Character {
    // A parse failure, or a null result such as from null JSON, falls back to a default
    // CharacterAppearance, so a bad row still loads.
    val appearance = try {
        gson.fromJson(appearanceJson, CharacterAppearance::class.java) ?: CharacterAppearance()
    } catch (e: Exception) {
        CharacterAppearance()
    }
    
    // The type token keeps the element type that erasure would lose. A failure or a null result
    // gives an empty list.
    val personality = try {
        gson.fromJson<List<String>>(personalityJson, stringListType) ?: emptyList()
    } catch (e: Exception) {
        emptyList()
    }
    
    return Character(
        id = id,
        bookId = bookId,
        name = name,
        role = role,
        appearance = appearance,
        personality = personality,
        visualAnchor = visualAnchor,
        voice = voice,
        voiceSeed = voiceSeed,
        createdAt = createdAt,
        importance = importance
    )
}

fun Character.toEntity(): CharacterEntity {
    return CharacterEntity(
        id = id,
        bookId = bookId,
        name = name,
        role = role,
        appearanceJson = gson.toJson(appearance),
        personalityJson = gson.toJson(personality),
        visualAnchor = visualAnchor,
        voice = voice,
        voiceSeed = voiceSeed,
        createdAt = createdAt,
        importance = importance
    )
}

fun CharacterImageEntity.toDomain(): CharacterImage {
    return CharacterImage(
        id = id,
        characterId = characterId,
        bookId = bookId,
        period = period,
        scene = scene,
        filePath = filePath,
        prompt = prompt,
        seed = seed,
        createdAt = createdAt
    )
}

fun CharacterImage.toEntity(): CharacterImageEntity {
    return CharacterImageEntity(
        id = id,
        characterId = characterId,
        bookId = bookId,
        period = period,
        scene = scene,
        filePath = filePath,
        prompt = prompt,
        seed = seed,
        createdAt = createdAt
    )
}

/**
 * Built once through an anonymous TypeToken subclass, so that List<String> is kept at runtime.
 */
private val stringListType = object : TypeToken<List<String>>() {}.type
private val gson = Gson()
