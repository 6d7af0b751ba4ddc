package com.solvolix.app;

/**
 * SingletonC implements this, so field injection into BookReaderApplication uses application-wide
 * bindings.
 */
public interface BookReaderApplication_GeneratedInjector {
  void injectBookReaderApplication(BookReaderApplication bookReaderApplication);
}
