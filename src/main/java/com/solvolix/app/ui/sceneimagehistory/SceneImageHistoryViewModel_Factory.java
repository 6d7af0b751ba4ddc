/*
 * Builds SceneImageHistoryViewModel instances for Dagger, pulling a SceneImageRepository from the
 * held provider on every get call, so each view model gets whatever that provider returns at that
 * moment.
 */
package com.solvolix.app.ui.sceneimagehistory;

import com.solvolix.app.domain.repository.SceneImageRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SceneImageHistoryViewModel_Factory implements Factory<SceneImageHistoryViewModel> {
  private final Provider<SceneImageRepository> sceneImageRepositoryProvider;

  public SceneImageHistoryViewModel_Factory(
      Provider<SceneImageRepository> sceneImageRepositoryProvider) {
    this.sceneImageRepositoryProvider = sceneImageRepositoryProvider;
  }

  @Override
  public SceneImageHistoryViewModel get() {
    // Asks the provider anew on each get, and this class caches neither the repository nor the
    // view model.
    return newInstance(sceneImageRepositoryProvider.get());
  }

  public static SceneImageHistoryViewModel_Factory create(
      Provider<SceneImageRepository> sceneImageRepositoryProvider) {
    return new SceneImageHistoryViewModel_Factory(sceneImageRepositoryProvider);
  }

  /**
   * Static path for callers that already hold a repository and want to build the view model
   * without going through the provider.
   */
  public static SceneImageHistoryViewModel newInstance(SceneImageRepository sceneImageRepository) {
    return new SceneImageHistoryViewModel(sceneImageRepository);
  }
}
