/*
 * Supplies SaveReadingProgressUseCase objects to Dagger: create wraps a ProgressRepository
 * provider, and each get fetches a repository from it and forwards it to newInstance, which runs
 * the constructor.
 */
package com.solvolix.app.domain.usecase;

import com.solvolix.app.domain.repository.ProgressRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SaveReadingProgressUseCase_Factory implements Factory<SaveReadingProgressUseCase> {
  private final Provider<ProgressRepository> progressRepositoryProvider;

  public SaveReadingProgressUseCase_Factory(
      Provider<ProgressRepository> progressRepositoryProvider) {
    this.progressRepositoryProvider = progressRepositoryProvider;
  }

  @Override
  public SaveReadingProgressUseCase get() {
    // A new use case is built on every call, so whether the repository is shared depends only on
    // what the provider returns.
    return newInstance(progressRepositoryProvider.get());
  }

  public static SaveReadingProgressUseCase_Factory create(
      Provider<ProgressRepository> progressRepositoryProvider) {
    return new SaveReadingProgressUseCase_Factory(progressRepositoryProvider);
  }

  public static SaveReadingProgressUseCase newInstance(ProgressRepository progressRepository) {
    return new SaveReadingProgressUseCase(progressRepository);
  }
}
