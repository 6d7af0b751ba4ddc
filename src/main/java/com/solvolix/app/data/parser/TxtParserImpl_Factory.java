/*
 * Supplies TxtParserImpl objects, which take no dependencies: create hands out one shared factory,
 * and each get on it builds a fresh parser through newInstance.
 */
package com.solvolix.app.data.parser;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class TxtParserImpl_Factory implements Factory<TxtParserImpl> {
  @Override
  public TxtParserImpl get() {
    return newInstance();
  }

  public static TxtParserImpl_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static TxtParserImpl newInstance() {
    return new TxtParserImpl();
  }

  // The JVM initializes this holder class once, on the first call to create, so every caller
  // shares the same factory instance even when the first calls happen concurrently.
  private static final class InstanceHolder {
    @SuppressWarnings("deprecation")
    private static final TxtParserImpl_Factory INSTANCE = new TxtParserImpl_Factory();
  }
}
