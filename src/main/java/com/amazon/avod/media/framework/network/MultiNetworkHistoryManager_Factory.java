/*
 * Dagger factory for MultiNetworkHistoryManager: get looks up the context provider and builds a
 * new manager on every call, create wraps a provider, and newMultiNetworkHistoryManager builds one
 * directly from a context.
 */
package com.amazon.avod.media.framework.network;

import android.content.Context;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class MultiNetworkHistoryManager_Factory
    implements Factory<MultiNetworkHistoryManager> {
  private final Provider<Context> contextProvider;

  public MultiNetworkHistoryManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public MultiNetworkHistoryManager get() {
    return provideInstance(contextProvider);
  }

  public static MultiNetworkHistoryManager provideInstance(Provider<Context> contextProvider) {
    // The context is fetched from the provider each time a manager is built.
    return new MultiNetworkHistoryManager(contextProvider.get());
  }

  public static MultiNetworkHistoryManager_Factory create(Provider<Context> contextProvider) {
    return new MultiNetworkHistoryManager_Factory(contextProvider);
  }

  public static MultiNetworkHistoryManager newMultiNetworkHistoryManager(Context context) {
    return new MultiNetworkHistoryManager(context);
  }
}
