/*
 * Registers CharacterLibraryViewModel in Dagger maps keyed by its class. BindsModule puts the view
 * model into a map of ViewModel, and KeyModule puts true into a boolean map under the same key;
 * both have private constructors.
 */
package com.solvolix.app.ui.characterlibrary;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class CharacterLibraryViewModel_HiltModules {
  private CharacterLibraryViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * The map entry is the injected CharacterLibraryViewModel itself, typed as ViewModel.
     */
    @Binds
    @IntoMap
    @LazyClassKey(CharacterLibraryViewModel.class)
    public abstract ViewModel binds(CharacterLibraryViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(CharacterLibraryViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
