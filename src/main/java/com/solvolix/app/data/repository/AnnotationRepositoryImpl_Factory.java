/*
 * Produces AnnotationRepositoryImpl objects backed by an AnnotationDao. The factory holds a
 * Provider for the DAO, and on each get it resolves the provider and passes the result to
 * newInstance, which calls the repository constructor.
 */
package com.solvolix.app.data.repository;

import com.solvolix.app.data.local.dao.AnnotationDao;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class AnnotationRepositoryImpl_Factory implements Factory<AnnotationRepositoryImpl> {
  private final Provider<AnnotationDao> annotationDaoProvider;

  public AnnotationRepositoryImpl_Factory(Provider<AnnotationDao> annotationDaoProvider) {
    this.annotationDaoProvider = annotationDaoProvider;
  }

  @Override
  public AnnotationRepositoryImpl get() {
    // A new repository object is built on every call; repositories share a DAO only if the
    // provider itself returns the same instance each time.
    return newInstance(annotationDaoProvider.get());
  }

  public static AnnotationRepositoryImpl_Factory create(
      Provider<AnnotationDao> annotationDaoProvider) {
    return new AnnotationRepositoryImpl_Factory(annotationDaoProvider);
  }

  public static AnnotationRepositoryImpl newInstance(AnnotationDao annotationDao) {
    return new AnnotationRepositoryImpl(annotationDao);
  }
}
