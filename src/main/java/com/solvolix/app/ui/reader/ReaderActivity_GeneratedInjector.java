/*
 * Declares the single hook that injects dependencies into a ReaderActivity.
 */
package com.solvolix.app.ui.reader;

public interface ReaderActivity_GeneratedInjector {
  void injectReaderActivity(ReaderActivity readerActivity);
}
