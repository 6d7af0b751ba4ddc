/*
 * Assembles BookRepositoryImpl from six collaborators: a BookDao, a BookGroupDao, a FileStorage,
 * and one EpubParser, TxtParser and MobiParser. The factory keeps a Provider for each
 * collaborator, get resolves all six at call time, and newInstance passes them to the repository
 * constructor in a fixed order. The public constructor and create take the same six providers in
 * the same order.
 */
package com.solvolix.app.data.repository;

import com.solvolix.app.data.local.dao.BookDao;
import com.solvolix.app.data.local.dao.BookGroupDao;
import com.solvolix.app.data.parser.EpubParser;
import com.solvolix.app.data.parser.MobiParser;
import com.solvolix.app.data.parser.TxtParser;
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
public final class BookRepositoryImpl_Factory implements Factory<BookRepositoryImpl> {
  private final Provider<BookDao> bookDaoProvider;

  private final Provider<BookGroupDao> bookGroupDaoProvider;

  private final Provider<FileStorage> fileStorageProvider;

  private final Provider<EpubParser> epubParserProvider;

  private final Provider<TxtParser> txtParserProvider;

  private final Provider<MobiParser> mobiParserProvider;

  // The constructor only stores the providers and calls none of them, so building the factory
  // creates no DAO, storage or parser.
  public BookRepositoryImpl_Factory(Provider<BookDao> bookDaoProvider,
      Provider<BookGroupDao> bookGroupDaoProvider, Provider<FileStorage> fileStorageProvider,
      Provider<EpubParser> epubParserProvider, Provider<TxtParser> txtParserProvider,
      Provider<MobiParser> mobiParserProvider) {
    this.bookDaoProvider = bookDaoProvider;
    this.bookGroupDaoProvider = bookGroupDaoProvider;
    this.fileStorageProvider = fileStorageProvider;
    this.epubParserProvider = epubParserProvider;
    this.txtParserProvider = txtParserProvider;
    this.mobiParserProvider = mobiParserProvider;
  }

  @Override
  public BookRepositoryImpl get() {
    // Java evaluates these arguments left to right, so the providers are asked in this order: book
    // DAO, group DAO, storage, then the EPUB, TXT and MOBI parsers. If one of them throws, the
    // later providers are not asked and no repository is built.
    return newInstance(bookDaoProvider.get(), bookGroupDaoProvider.get(), fileStorageProvider.get(), epubParserProvider.get(), txtParserProvider.get(), mobiParserProvider.get());
  }

  public static BookRepositoryImpl_Factory create(Provider<BookDao> bookDaoProvider,
      Provider<BookGroupDao> bookGroupDaoProvider, Provider<FileStorage> fileStorageProvider,
      Provider<EpubParser> epubParserProvider, Provider<TxtParser> txtParserProvider,
      Provider<MobiParser> mobiParserProvider) {
    return new BookRepositoryImpl_Factory(bookDaoProvider, bookGroupDaoProvider, fileStorageProvider, epubParserProvider, txtParserProvider, mobiParserProvider);
  }

  // The parameter order must match BookRepositoryImpl's constructor, and get and create rely on
  // that same order. Adding a dependency therefore means changing the fields, the constructor,
  // create, get and this method together.
  public static BookRepositoryImpl newInstance(BookDao bookDao, BookGroupDao bookGroupDao,
      FileStorage fileStorage, EpubParser epubParser, TxtParser txtParser,
      MobiParser mobiParser) {
    return new BookRepositoryImpl(bookDao, bookGroupDao, fileStorage, epubParser, txtParser, mobiParser);
  }
}
