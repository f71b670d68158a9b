/*
 * Supplies the MediaEventDAO, which the module builds from a DBOpenHelperSupplier. get() resolves
 * that supplier through provideInstance, and proxyProvideMediaEventDAO then makes the module call
 * and checks the result for null. MediaEventDAO is also the type the media event queue factory in
 * this package asks for.
 */
package com.amazon.avod.media.events.dagger;

import com.amazon.avod.db.DBOpenHelperSupplier;
import com.amazon.avod.media.events.dao.MediaEventDAO;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class MediaEventModule_Dagger_ProvideMediaEventDAOFactory
    implements Factory<MediaEventDAO> {
  private final MediaEventModule_Dagger module;

  private final Provider<DBOpenHelperSupplier> dbOpenHelperSupplierProvider;

  public MediaEventModule_Dagger_ProvideMediaEventDAOFactory(
      MediaEventModule_Dagger module, Provider<DBOpenHelperSupplier> dbOpenHelperSupplierProvider) {
    this.module = module;
    this.dbOpenHelperSupplierProvider = dbOpenHelperSupplierProvider;
  }

  @Override
  public MediaEventDAO get() {
    return provideInstance(module, dbOpenHelperSupplierProvider);
  }

  public static MediaEventDAO provideInstance(
      MediaEventModule_Dagger module, Provider<DBOpenHelperSupplier> dbOpenHelperSupplierProvider) {
    // The supplier provider is asked on every call; nothing is cached in this factory.
    return proxyProvideMediaEventDAO(module, dbOpenHelperSupplierProvider.get());
  }

  public static MediaEventModule_Dagger_ProvideMediaEventDAOFactory create(
      MediaEventModule_Dagger module, Provider<DBOpenHelperSupplier> dbOpenHelperSupplierProvider) {
    return new MediaEventModule_Dagger_ProvideMediaEventDAOFactory(
        module, dbOpenHelperSupplierProvider);
  }

  public static MediaEventDAO proxyProvideMediaEventDAO(
      MediaEventModule_Dagger instance, DBOpenHelperSupplier dbOpenHelperSupplier) {
    // Throws NullPointerException with this message if the module returns null.
    return Preconditions.checkNotNull(
        instance.provideMediaEventDAO(dbOpenHelperSupplier),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
