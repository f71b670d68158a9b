/*
 * Supplies the SmoothStreamingContentStore binding. get() fetches a
 * CompositeSmoothStreamingContentStore and passes it to the module's
 * provideSmoothStreamingContentStore method, rejecting a null result. The ContentStore factory
 * takes a provider of the same composite type. Whether both bindings end up with one composite
 * instance depends on what that provider returns, not on this class.
 */
package com.amazon.avod.content.guice;

import com.amazon.avod.content.smoothstream.storage.CompositeSmoothStreamingContentStore;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ContentModule_Dagger_ProvideSmoothStreamingContentStoreFactory implements Factory<SmoothStreamingContentStore> {
  private final ContentModule_Dagger module;

  /**
   * Same provider type the ContentStore factory holds.
   */
  private final Provider<CompositeSmoothStreamingContentStore> contentStoreProvider;

  public ContentModule_Dagger_ProvideSmoothStreamingContentStoreFactory(ContentModule_Dagger module, Provider<CompositeSmoothStreamingContentStore> contentStoreProvider) {
    this.module = module;
    this.contentStoreProvider = contentStoreProvider;
  }

  @Override
  public SmoothStreamingContentStore get() {
    return provideInstance(module, contentStoreProvider);
  }

  public static SmoothStreamingContentStore provideInstance(ContentModule_Dagger module, Provider<CompositeSmoothStreamingContentStore> contentStoreProvider) {
    // The composite is fetched on every call before the module method runs.
    return proxyProvideSmoothStreamingContentStore(module, contentStoreProvider.get());
  }

  public static ContentModule_Dagger_ProvideSmoothStreamingContentStoreFactory create(ContentModule_Dagger module, Provider<CompositeSmoothStreamingContentStore> contentStoreProvider) {
    return new ContentModule_Dagger_ProvideSmoothStreamingContentStoreFactory(module, contentStoreProvider);
  }

  public static SmoothStreamingContentStore proxyProvideSmoothStreamingContentStore(ContentModule_Dagger instance, CompositeSmoothStreamingContentStore contentStore) {
    // A null from the module becomes a NullPointerException with this message, rather than a null
    // store reaching callers.
    return Preconditions.checkNotNull(instance.provideSmoothStreamingContentStore(contentStore), "Cannot return null from a non-@Nullable @Provides method");
  }
}
