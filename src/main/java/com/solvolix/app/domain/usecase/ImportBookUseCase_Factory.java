/*
 * Supplies ImportBookUseCase objects to Dagger: get pulls a BookRepository from the stored
 * provider and passes it through newInstance to the constructor, and create is the static way to
 * build this factory.
 */
package com.solvolix.app.domain.usecase;

import com.solvolix.app.domain.repository.BookRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ImportBookUseCase_Factory implements Factory<ImportBookUseCase> {
  private final Provider<BookRepository> bookRepositoryProvider;

  public ImportBookUseCase_Factory(Provider<BookRepository> bookRepositoryProvider) {
    this.bookRepositoryProvider = bookRepositoryProvider;
  }

  @Override
  public ImportBookUseCase get() {
    // Every call constructs a new use case; nothing is cached.
    return newInstance(bookRepositoryProvider.get());
  }

  public static ImportBookUseCase_Factory create(Provider<BookRepository> bookRepositoryProvider) {
    return new ImportBookUseCase_Factory(bookRepositoryProvider);
  }

  public static ImportBookUseCase newInstance(BookRepository bookRepository) {
    return new ImportBookUseCase(bookRepository);
  }
}
