/*
 * Provides the Android Context by handing a MediaSystemSharedContext to the module's
 * provideAppContext. Each get() goes through provideInstance, which fetches the shared context
 * from its provider, and then through the proxy method, which calls the module and rejects null.
 */
package com.amazon.avod.media.guice;

import android.content.Context;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class MediaModule_Dagger_ProvideAppContextFactory implements Factory<Context> {
  private final MediaModule_Dagger module;

  private final Provider<MediaSystemSharedContext> mediaSystemSharedContextProvider;

  public MediaModule_Dagger_ProvideAppContextFactory(MediaModule_Dagger module, Provider<MediaSystemSharedContext> mediaSystemSharedContextProvider) {
    this.module = module;
    this.mediaSystemSharedContextProvider = mediaSystemSharedContextProvider;
  }

  @Override
  public Context get() {
    return provideInstance(module, mediaSystemSharedContextProvider);
  }

  /**
   * Fetches the shared context anew on every call; any reuse of one instance depends on that
   * provider, not on this class.
   */
  public static Context provideInstance(MediaModule_Dagger module, Provider<MediaSystemSharedContext> mediaSystemSharedContextProvider) {
    return proxyProvideAppContext(module, mediaSystemSharedContextProvider.get());
  }

  public static MediaModule_Dagger_ProvideAppContextFactory create(MediaModule_Dagger module, Provider<MediaSystemSharedContext> mediaSystemSharedContextProvider) {
    return new MediaModule_Dagger_ProvideAppContextFactory(module, mediaSystemSharedContextProvider);
  }

  /**
   * Fails with NullPointerException and the message below if provideAppContext returns null.
   */
  public static Context proxyProvideAppContext(MediaModule_Dagger instance, MediaSystemSharedContext mediaSystemSharedContext) {
    return Preconditions.checkNotNull(
        instance.provideAppContext(mediaSystemSharedContext), "Cannot return null from a non-@Nullable @Provides method");
  }
}
