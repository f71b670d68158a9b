/*
 * Maps the ContentUrlFetcher binding onto an AVODContentUrlFetcher through the module's
 * provideContentUrlFetcher. get() runs provideInstance, which asks the provider for the
 * AVODContentUrlFetcher, and the proxy method then passes it to the module and checks that the
 * result is not null.
 */
package com.amazon.avod.media.guice;

import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.media.service.AVODContentUrlFetcher;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class MediaModule_Dagger_ProvideContentUrlFetcherFactory implements Factory<ContentUrlFetcher> {
  private final MediaModule_Dagger module;

  private final Provider<AVODContentUrlFetcher> contentUrlFetcherProvider;

  public MediaModule_Dagger_ProvideContentUrlFetcherFactory(MediaModule_Dagger module, Provider<AVODContentUrlFetcher> contentUrlFetcherProvider) {
    this.module = module;
    this.contentUrlFetcherProvider = contentUrlFetcherProvider;
  }

  @Override
  public ContentUrlFetcher get() {
    return provideInstance(module, contentUrlFetcherProvider);
  }

  /**
   * One provider lookup and one module call happen for each get(); this class stores no instance.
   */
  public static ContentUrlFetcher provideInstance(MediaModule_Dagger module, Provider<AVODContentUrlFetcher> contentUrlFetcherProvider) {
    return proxyProvideContentUrlFetcher(module, contentUrlFetcherProvider.get());
  }

  public static MediaModule_Dagger_ProvideContentUrlFetcherFactory create(MediaModule_Dagger module, Provider<AVODContentUrlFetcher> contentUrlFetcherProvider) {
    return new MediaModule_Dagger_ProvideContentUrlFetcherFactory(module, contentUrlFetcherProvider);
  }

  /**
   * Throws NullPointerException with the message below if provideContentUrlFetcher returns null.
   */
  public static ContentUrlFetcher proxyProvideContentUrlFetcher(MediaModule_Dagger instance, AVODContentUrlFetcher contentUrlFetcher) {
    return Preconditions.checkNotNull(
        instance.provideContentUrlFetcher(contentUrlFetcher), "Cannot return null from a non-@Nullable @Provides method");
  }
}
