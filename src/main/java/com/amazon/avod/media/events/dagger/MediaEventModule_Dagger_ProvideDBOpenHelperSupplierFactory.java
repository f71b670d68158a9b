/*
 * Supplies a DBOpenHelperSupplier that the module builds from an Android Context. get() resolves
 * the Context provider through provideInstance, and proxyProvideDBOpenHelperSupplier then calls
 * the module and rejects null.
 */
package com.amazon.avod.media.events.dagger;

import android.content.Context;
import com.amazon.avod.db.DBOpenHelperSupplier;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class MediaEventModule_Dagger_ProvideDBOpenHelperSupplierFactory
    implements Factory<DBOpenHelperSupplier> {
  private final MediaEventModule_Dagger module;

  private final Provider<Context> contextProvider;

  public MediaEventModule_Dagger_ProvideDBOpenHelperSupplierFactory(
      MediaEventModule_Dagger module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public DBOpenHelperSupplier get() {
    return provideInstance(module, contextProvider);
  }

  public static DBOpenHelperSupplier provideInstance(
      MediaEventModule_Dagger module, Provider<Context> contextProvider) {
    // The Context is fetched on every call, so each get() means a fresh module call.
    return proxyProvideDBOpenHelperSupplier(module, contextProvider.get());
  }

  public static MediaEventModule_Dagger_ProvideDBOpenHelperSupplierFactory create(
      MediaEventModule_Dagger module, Provider<Context> contextProvider) {
    return new MediaEventModule_Dagger_ProvideDBOpenHelperSupplierFactory(module, contextProvider);
  }

  public static DBOpenHelperSupplier proxyProvideDBOpenHelperSupplier(
      MediaEventModule_Dagger instance, Context context) {
    // A null from the module becomes a NullPointerException with this message instead of a null
    // dependency.
    return Preconditions.checkNotNull(
        instance.provideDBOpenHelperSupplier(context),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
