/*
 * Creates SceneImageRepositoryImpl objects from a SceneImageDao and a FileStorage. The factory
 * stores a Provider for each, get resolves the DAO first and then the storage, and newInstance
 * passes both to the repository constructor.
 */
package com.solvolix.app.data.repository;

import com.solvolix.app.data.local.dao.SceneImageDao;
import com.solvolix.app.data.storage.FileStorage;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class SceneImageRepositoryImpl_Factory implements Factory<SceneImageRepositoryImpl> {
  private final Provider<SceneImageDao> sceneImageDaoProvider;

  private final Provider<FileStorage> fileStorageProvider;

  // Only stores the two providers; neither is called until get runs, so constructing the factory
  // does not touch the DAO or the storage.
  public SceneImageRepositoryImpl_Factory(Provider<SceneImageDao> sceneImageDaoProvider,
      Provider<FileStorage> fileStorageProvider) {
    this.sceneImageDaoProvider = sceneImageDaoProvider;
    this.fileStorageProvider = fileStorageProvider;
  }

  @Override
  public SceneImageRepositoryImpl get() {
    return newInstance(sceneImageDaoProvider.get(), fileStorageProvider.get());
  }

  public static SceneImageRepositoryImpl_Factory create(
      Provider<SceneImageDao> sceneImageDaoProvider, Provider<FileStorage> fileStorageProvider) {
    return new SceneImageRepositoryImpl_Factory(sceneImageDaoProvider, fileStorageProvider);
  }

  // Lets code that already holds a DAO and a storage object build the repository directly, without
  // going through the providers.
  public static SceneImageRepositoryImpl newInstance(SceneImageDao sceneImageDao,
      FileStorage fileStorage) {
    return new SceneImageRepositoryImpl(sceneImageDao, fileStorage);
  }
}
