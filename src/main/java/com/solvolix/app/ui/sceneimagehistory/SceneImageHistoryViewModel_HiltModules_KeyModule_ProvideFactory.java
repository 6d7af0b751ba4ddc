/*
 * Supplies the key module's constant true entry as a Dagger factory, with all callers sharing one
 * instance that is created on first use.
 */
package com.solvolix.app.ui.sceneimagehistory;

import dagger.internal.Factory;

public final class SceneImageHistoryViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  /**
   * Returns the holder's single instance, which the JVM creates once, when the holder class is
   * first initialized.
   */
  public static SceneImageHistoryViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SceneImageHistoryViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final SceneImageHistoryViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SceneImageHistoryViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
