/*
 * Supplies GetLibraryBooksUseCase objects to Dagger: create wraps a BookRepository provider, and
 * each get asks that provider for a repository and hands it to newInstance, which calls the use
 * case constructor.
 */
package com.solvolix.app.domain.usecase;

import com.solvolix.app.domain.repository.BookRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class GetLibraryBooksUseCase_Factory implements Factory<GetLibraryBooksUseCase> {
  private final Provider<BookRepository> bookRepositoryProvider;

  public GetLibraryBooksUseCase_Factory(Provider<BookRepository> bookRepositoryProvider) {
    this.bookRepositoryProvider = bookRepositoryProvider;
  }

  @Override
  public GetLibraryBooksUseCase get() {
    // Nothing is cached here, so every call builds a fresh use case around whatever repository the
    // provider returns.
    return newInstance(bookRepositoryProvider.get());
  }

  public static GetLibraryBooksUseCase_Factory create(
      Provider<BookRepository> bookRepositoryProvider) {
    return new GetLibraryBooksUseCase_Factory(bookRepositoryProvider);
  }

  public static GetLibraryBooksUseCase newInstance(BookRepository bookRepository) {
    return new GetLibraryBooksUseCase(bookRepository);
  }
}
