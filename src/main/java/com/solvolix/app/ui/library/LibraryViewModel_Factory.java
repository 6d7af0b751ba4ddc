/*
 * Builds a LibraryViewModel from six dependencies, each supplied by its own provider. The
 * constructor or create stores the providers, and get then pulls one value from each. It passes
 * those values through newInstance to the view model's constructor, so every get call yields a new
 * view model. A caller that already holds the six values can call newInstance directly and bypass
 * the providers.
 */
package com.solvolix.app.ui.library;

import com.solvolix.app.domain.repository.BookRepository;
import com.solvolix.app.domain.repository.SettingsRepository;
import com.solvolix.app.domain.usecase.DeleteBookUseCase;
import com.solvolix.app.domain.usecase.GetLibraryBooksUseCase;
import com.solvolix.app.domain.usecase.GetReadingProgressUseCase;
import com.solvolix.app.domain.usecase.ImportBookUseCase;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LibraryViewModel_Factory implements Factory<LibraryViewModel> {
  /**
   * Only the provider is kept, so no dependency is created until get runs.
   */
  private final Provider<GetLibraryBooksUseCase> getLibraryBooksUseCaseProvider;

  private final Provider<ImportBookUseCase> importBookUseCaseProvider;

  private final Provider<DeleteBookUseCase> deleteBookUseCaseProvider;

  private final Provider<GetReadingProgressUseCase> getReadingProgressUseCaseProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<BookRepository> bookRepositoryProvider;

  /**
   * Stores the providers without calling them or checking for null; a null provider shows up as a
   * NullPointerException only when get reaches it.
   */
  public LibraryViewModel_Factory(Provider<GetLibraryBooksUseCase> getLibraryBooksUseCaseProvider,
      Provider<ImportBookUseCase> importBookUseCaseProvider,
      Provider<DeleteBookUseCase> deleteBookUseCaseProvider,
      Provider<GetReadingProgressUseCase> getReadingProgressUseCaseProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<BookRepository> bookRepositoryProvider) {
    this.getLibraryBooksUseCaseProvider = getLibraryBooksUseCaseProvider;
    this.importBookUseCaseProvider = importBookUseCaseProvider;
    this.deleteBookUseCaseProvider = deleteBookUseCaseProvider;
    this.getReadingProgressUseCaseProvider = getReadingProgressUseCaseProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.bookRepositoryProvider = bookRepositoryProvider;
  }

  @Override
  public LibraryViewModel get() {
    // Providers are asked left to right in the constructor's parameter order; if one throws, the
    // later ones are not asked and no view model is built. Adding or reordering a constructor
    // parameter needs matching changes to the fields, the constructor, create and newInstance.
    return newInstance(getLibraryBooksUseCaseProvider.get(), importBookUseCaseProvider.get(), deleteBookUseCaseProvider.get(), getReadingProgressUseCaseProvider.get(), settingsRepositoryProvider.get(), bookRepositoryProvider.get());
  }

  /**
   * Static equivalent of the constructor, taking the same providers in the same order.
   */
  public static LibraryViewModel_Factory create(
      Provider<GetLibraryBooksUseCase> getLibraryBooksUseCaseProvider,
      Provider<ImportBookUseCase> importBookUseCaseProvider,
      Provider<DeleteBookUseCase> deleteBookUseCaseProvider,
      Provider<GetReadingProgressUseCase> getReadingProgressUseCaseProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<BookRepository> bookRepositoryProvider) {
    return new LibraryViewModel_Factory(getLibraryBooksUseCaseProvider, importBookUseCaseProvider, deleteBookUseCaseProvider, getReadingProgressUseCaseProvider, settingsRepositoryProvider, bookRepositoryProvider);
  }

  public static LibraryViewModel newInstance(GetLibraryBooksUseCase getLibraryBooksUseCase,
      ImportBookUseCase importBookUseCase, DeleteBookUseCase deleteBookUseCase,
      GetReadingProgressUseCase getReadingProgressUseCase, SettingsRepository settingsRepository,
      BookRepository bookRepository) {
    // The single construction site, shared by get and by any caller that passes ready
    // dependencies.
    return new LibraryViewModel(getLibraryBooksUseCase, importBookUseCase, deleteBookUseCase, getReadingProgressUseCase, settingsRepository, bookRepository);
  }
}
