/*
 * Supplies GetReadingProgressUseCase objects to Dagger: create wraps a ProgressRepository provider
 * and each get pulls one repository from it. newInstance passes that repository to the
 * constructor, so direct callers can skip the provider entirely.
 */
package com.solvolix.app.domain.usecase;

import com.solvolix.app.domain.repository.ProgressRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class GetReadingProgressUseCase_Factory implements Factory<GetReadingProgressUseCase> {
  private final Provider<ProgressRepository> progressRepositoryProvider;

  public GetReadingProgressUseCase_Factory(
      Provider<ProgressRepository> progressRepositoryProvider) {
    this.progressRepositoryProvider = progressRepositoryProvider;
  }

  @Override
  public GetReadingProgressUseCase get() {
    // The provider is consulted on every call and no result is kept, so each get yields a new use
    // case.
    return newInstance(progressRepositoryProvider.get());
  }

  public static GetReadingProgressUseCase_Factory create(
      Provider<ProgressRepository> progressRepositoryProvider) {
    return new GetReadingProgressUseCase_Factory(progressRepositoryProvider);
  }

  public static GetReadingProgressUseCase newInstance(ProgressRepository progressRepository) {
    return new GetReadingProgressUseCase(progressRepository);
  }
}
