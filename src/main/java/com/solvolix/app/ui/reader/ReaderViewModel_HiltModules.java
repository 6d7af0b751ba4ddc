/*
 * Registers ReaderViewModel under its class key in two maps. BindsModule contributes the instance
 * as a ViewModel, and KeyModule contributes true to a map of booleans, marking the key as present.
 */
package com.solvolix.app.ui.reader;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ReaderViewModel_HiltModules {
  private ReaderViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ReaderViewModel.class)
    public abstract ViewModel binds(ReaderViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ReaderViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
