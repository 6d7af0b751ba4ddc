/*
 * Supplies SaveBookContentUseCase objects to Dagger by pairing a stored BookRepository provider
 * with the constructor: get fetches a repository on each call and newInstance builds the use case
 * from it.
 */
package com.solvolix.app.domain.usecase;

import com.solvolix.app.domain.repository.BookRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SaveBookContentUseCase_Factory implements Factory<SaveBookContentUseCase> {
  private final Provider<BookRepository> bookRepositoryProvider;

  public SaveBookContentUseCase_Factory(Provider<BookRepository> bookRepositoryProvider) {
    this.bookRepositoryProvider = bookRepositoryProvider;
  }

  @Override
  public SaveBookContentUseCase get() {
    return newInstance(bookRepositoryProvider.get());
  }

  public static SaveBookContentUseCase_Factory create(
      Provider<BookRepository> bookRepositoryProvider) {
    return new SaveBookContentUseCase_Factory(bookRepositoryProvider);
  }

  /**
   * Static entry point that builds the use case from an existing repository without any provider
   * involved.
   */
  public static SaveBookContentUseCase newInstance(BookRepository bookRepository) {
    return new SaveBookContentUseCase(bookRepository);
  }
}
