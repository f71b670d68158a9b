/*
 * Dagger factory that builds a new AndroidLockFactory from a Context each time get() is called.
 * The static helpers let generated components build one either from a Context provider or straight
 * from a Context.
 */
package com.amazon.avod.media.framework.platform.power;

import android.content.Context;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class AndroidLockFactory_Factory implements Factory<AndroidLockFactory> {
  private final Provider<Context> contextProvider;

  public AndroidLockFactory_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AndroidLockFactory get() {
    return provideInstance(contextProvider);
  }

  public static AndroidLockFactory provideInstance(Provider<Context> contextProvider) {
    // The Context is read from the provider on every call, so nothing is cached here and each
    // instance gets whatever the provider yields at that moment.
    return new AndroidLockFactory(contextProvider.get());
  }

  public static AndroidLockFactory_Factory create(Provider<Context> contextProvider) {
    return new AndroidLockFactory_Factory(contextProvider);
  }

  public static AndroidLockFactory newAndroidLockFactory(Context context) {
    return new AndroidLockFactory(context);
  }
}
