/*
 * Declares the single method through which a CharacterLibraryActivity receives its injected
 * fields.
 */
package com.solvolix.app.ui.characterlibrary;

public interface CharacterLibraryActivity_GeneratedInjector {
  void injectCharacterLibraryActivity(CharacterLibraryActivity characterLibraryActivity);
}
