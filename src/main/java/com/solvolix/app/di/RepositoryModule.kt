package com.solvolix.app.di

import com.solvolix.app.data.repository.BookRepositoryImpl
import com.solvolix.app.data.repository.ProgressRepositoryImpl
import com.solvolix.app.data.repository.SceneImageRepositoryImpl
import com.solvolix.app.data.repository.SettingsRepositoryImpl
import com.solvolix.app.domain.repository.BookRepository
import com.solvolix.app.domain.repository.ProgressRepository
import com.solvolix.app.domain.repository.SceneImageRepository
import com.solvolix.app.domain.repository.SettingsRepository
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/**
 * Binds each repository interface to its implementation.
 */
@Module
@InstallIn(SingletonComponent::class)
abstract class RepositoryModule {

    @Binds
    @Singleton
    abstract fun bindBookRepository(impl: BookRepositoryImpl): BookRepository

    @Binds
    @Singleton
    abstract fun bindProgressRepository(impl: ProgressRepositoryImpl): ProgressRepository

    @Binds
    @Singleton
    abstract fun bindSceneImageRepository(impl: SceneImageRepositoryImpl): SceneImageRepository

    @Binds
    @Singleton
    abstract fun bindSettingsRepository(impl: SettingsRepositoryImpl): SettingsRepository
}
