/*
 * Registers SceneImageHistoryViewModel in Hilt's view model maps under a lazily resolved class
 * key, pairing a binding module with a key module.
 */
package com.solvolix.app.ui.sceneimagehistory;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class SceneImageHistoryViewModel_HiltModules {
  private SceneImageHistoryViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Binds the concrete view model into the ViewModel map, so a lookup by its class key yields
     * this type.
     */
    @Binds
    @IntoMap
    @LazyClassKey(SceneImageHistoryViewModel.class)
    public abstract ViewModel binds(SceneImageHistoryViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Contributes a constant true entry under the same class key in the boolean map.
     */
    @Provides
    @IntoMap
    @LazyClassKey(SceneImageHistoryViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
