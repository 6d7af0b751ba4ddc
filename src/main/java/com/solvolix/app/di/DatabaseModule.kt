/*
 * Gives the app one Room database, the file "book_reader.db", created once for the singleton
 * component. Each DAO is handed out by asking that database for it. The DAO providers have no
 * scope, so every injection calls the database's accessor again, but the database behind them
 * stays the same instance.
 */
package com.solvolix.app.di

import android.content.Context
import androidx.room.Room
import com.solvolix.app.data.local.AppDatabase
import com.solvolix.app.data.local.dao.AnnotationDao
import com.solvolix.app.data.local.dao.BookDao
import com.solvolix.app.data.local.dao.BookGroupDao
import com.solvolix.app.data.local.dao.CharacterDao
import com.solvolix.app.data.local.dao.CharacterImageDao
import com.solvolix.app.data.local.dao.ProgressDao
import com.solvolix.app.data.local.dao.SceneImageDao
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {

    /**
     * Built from the application context, so the app-wide database never holds on to an activity.
     */
    @Provides
    @Singleton
    fun provideDatabase(@ApplicationContext context: Context): AppDatabase =
        Room.databaseBuilder(context, AppDatabase::class.java, "book_reader.db").build()

    @Provides
    fun provideBookDao(db: AppDatabase): BookDao = db.bookDao()

    @Provides
    fun provideBookGroupDao(db: AppDatabase): BookGroupDao = db.bookGroupDao()

    @Provides
    fun provideProgressDao(db: AppDatabase): ProgressDao = db.progressDao()

    @Provides
    fun provideCharacterDao(db: AppDatabase): CharacterDao = db.characterDao()

    @Provides
    fun provideCharacterImageDao(db: AppDatabase): CharacterImageDao = db.characterImageDao()

    @Provides
    fun provideSceneImageDao(db: AppDatabase): SceneImageDao = db.sceneImageDao()

    @Provides
    fun provideAnnotationDao(db: AppDatabase): AnnotationDao = db.annotationDao()
}
