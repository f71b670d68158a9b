/*
 * Dagger factory for AndroidPlatform: get looks up the context provider and builds a new platform
 * on every call, create wraps a provider, and newAndroidPlatform builds one directly from a
 * context.
 */
package com.amazon.avod.media.framework.platform;

import android.content.Context;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class AndroidPlatform_Factory implements Factory<AndroidPlatform> {
  private final Provider<Context> contextProvider;

  public AndroidPlatform_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AndroidPlatform get() {
    return provideInstance(contextProvider);
  }

  public static AndroidPlatform provideInstance(Provider<Context> contextProvider) {
    // A new AndroidPlatform is made on every call.
    return new AndroidPlatform(contextProvider.get());
  }

  public static AndroidPlatform_Factory create(Provider<Context> contextProvider) {
    return new AndroidPlatform_Factory(contextProvider);
  }

  public static AndroidPlatform newAndroidPlatform(Context context) {
    return new AndroidPlatform(context);
  }
}
