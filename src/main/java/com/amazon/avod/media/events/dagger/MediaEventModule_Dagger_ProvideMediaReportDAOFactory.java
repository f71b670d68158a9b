/*
 * Supplies the MediaReportDAO, which the module builds from a DBOpenHelperSupplier and an Android
 * Context. get() passes both providers to provideInstance, which resolves them and calls
 * proxyProvideMediaReportDAO. That method hands them to provideMediaReportDAO and rejects a null
 * result.
 */
package com.amazon.avod.media.events.dagger;

import android.content.Context;
import com.amazon.avod.db.DBOpenHelperSupplier;
import com.amazon.avod.media.events.dao.MediaReportDAO;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class MediaEventModule_Dagger_ProvideMediaReportDAOFactory
    implements Factory<MediaReportDAO> {
  private final MediaEventModule_Dagger module;

  private final Provider<DBOpenHelperSupplier> dbOpenHelperSupplierProvider;

  /**
   * Unlike the event DAO factory, this one also takes a Context, and the module receives it
   * alongside the supplier.
   */
  private final Provider<Context> contextProvider;

  public MediaEventModule_Dagger_ProvideMediaReportDAOFactory(
      MediaEventModule_Dagger module,
      Provider<DBOpenHelperSupplier> dbOpenHelperSupplierProvider,
      Provider<Context> contextProvider) {
    this.module = module;
    this.dbOpenHelperSupplierProvider = dbOpenHelperSupplierProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public MediaReportDAO get() {
    return provideInstance(module, dbOpenHelperSupplierProvider, contextProvider);
  }

  public static MediaReportDAO provideInstance(
      MediaEventModule_Dagger module,
      Provider<DBOpenHelperSupplier> dbOpenHelperSupplierProvider,
      Provider<Context> contextProvider) {
    // The supplier is resolved before the Context; if the supplier provider throws, the Context is
    // never requested.
    return proxyProvideMediaReportDAO(
        module, dbOpenHelperSupplierProvider.get(), contextProvider.get());
  }

  public static MediaEventModule_Dagger_ProvideMediaReportDAOFactory create(
      MediaEventModule_Dagger module,
      Provider<DBOpenHelperSupplier> dbOpenHelperSupplierProvider,
      Provider<Context> contextProvider) {
    return new MediaEventModule_Dagger_ProvideMediaReportDAOFactory(
        module, dbOpenHelperSupplierProvider, contextProvider);
  }

  public static MediaReportDAO proxyProvideMediaReportDAO(
      MediaEventModule_Dagger instance,
      DBOpenHelperSupplier dbOpenHelperSupplier,
      Context context) {
    // A null DAO from the module becomes a NullPointerException with this message.
    return Preconditions.checkNotNull(
        instance.provideMediaReportDAO(dbOpenHelperSupplier, context),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
