/*
 * Supplies the general NetworkHistoryManager binding. get() fetches a MultiNetworkHistoryManager
 * and passes it to the module's provideNetworkHistoryManager method, whose result is returned
 * under the NetworkHistoryManager type. A null result is rejected.
 */
package com.amazon.avod.content.guice;

import com.amazon.avod.media.framework.network.MultiNetworkHistoryManager;
import com.amazon.avod.media.framework.network.NetworkHistoryManager;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ContentModule_Dagger_ProvideNetworkHistoryManagerFactory implements Factory<NetworkHistoryManager> {
  private final ContentModule_Dagger module;

  /**
   * Typed to the concrete MultiNetworkHistoryManager, so code that injects NetworkHistoryManager
   * gets whatever the module makes from that instance.
   */
  private final Provider<MultiNetworkHistoryManager> networkHistoryManagerProvider;

  public ContentModule_Dagger_ProvideNetworkHistoryManagerFactory(ContentModule_Dagger module, Provider<MultiNetworkHistoryManager> networkHistoryManagerProvider) {
    this.module = module;
    this.networkHistoryManagerProvider = networkHistoryManagerProvider;
  }

  @Override
  public NetworkHistoryManager get() {
    return provideInstance(module, networkHistoryManagerProvider);
  }

  public static NetworkHistoryManager provideInstance(ContentModule_Dagger module, Provider<MultiNetworkHistoryManager> networkHistoryManagerProvider) {
    // No result is kept between calls. Each get() resolves the multi-network manager and calls the
    // module again.
    return proxyProvideNetworkHistoryManager(module, networkHistoryManagerProvider.get());
  }

  public static ContentModule_Dagger_ProvideNetworkHistoryManagerFactory create(ContentModule_Dagger module, Provider<MultiNetworkHistoryManager> networkHistoryManagerProvider) {
    return new ContentModule_Dagger_ProvideNetworkHistoryManagerFactory(module, networkHistoryManagerProvider);
  }

  public static NetworkHistoryManager proxyProvideNetworkHistoryManager(ContentModule_Dagger instance, MultiNetworkHistoryManager networkHistoryManager) {
    // A null from the module ends in a NullPointerException with this message.
    return Preconditions.checkNotNull(instance.provideNetworkHistoryManager(networkHistoryManager), "Cannot return null from a non-@Nullable @Provides method");
  }
}
