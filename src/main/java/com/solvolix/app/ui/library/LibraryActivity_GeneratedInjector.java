/*
 * Declares the single hook that injects dependencies into a LibraryActivity.
 */
package com.solvolix.app.ui.library;

public interface LibraryActivity_GeneratedInjector {
  void injectLibraryActivity(LibraryActivity libraryActivity);
}
