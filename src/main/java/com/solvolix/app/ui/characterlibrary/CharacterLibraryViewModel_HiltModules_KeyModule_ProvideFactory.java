/*
 * Exposes KeyModule.provide as a Dagger factory of Boolean: get and the static provide both return
 * the module's constant true, and create always hands back one shared instance.
 */
package com.solvolix.app.ui.characterlibrary;

import dagger.internal.Factory;

public final class CharacterLibraryViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static CharacterLibraryViewModel_HiltModules_KeyModule_ProvideFactory create(
      ) {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return CharacterLibraryViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class defers building the shared instance until create first touches it, and JVM
   * class initialization makes that happen only once.
   */
  private static final class InstanceHolder {
    private static final CharacterLibraryViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CharacterLibraryViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
