/*
 * Exposes the WidevineLicensingService binding, built by the module's
 * provideWidevineLicensingService from a WidevineAvodLicensingService. get() calls
 * provideInstance, which takes the service from serviceProvider, and the proxy method then
 * forwards it to the module and checks that the result is not null.
 */
package com.amazon.avod.media.guice;

import com.amazon.avod.drm.widevine.WidevineLicensingService;
import com.amazon.avod.media.service.WidevineAvodLicensingService;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class MediaModule_Dagger_ProvideWidevineLicensingServiceFactory implements Factory<WidevineLicensingService> {
  private final MediaModule_Dagger module;

  private final Provider<WidevineAvodLicensingService> serviceProvider;

  public MediaModule_Dagger_ProvideWidevineLicensingServiceFactory(MediaModule_Dagger module, Provider<WidevineAvodLicensingService> serviceProvider) {
    this.module = module;
    this.serviceProvider = serviceProvider;
  }

  @Override
  public WidevineLicensingService get() {
    return provideInstance(module, serviceProvider);
  }

  /**
   * Does one serviceProvider lookup and one module call per get(), and stores nothing between
   * calls.
   */
  public static WidevineLicensingService provideInstance(MediaModule_Dagger module, Provider<WidevineAvodLicensingService> serviceProvider) {
    return proxyProvideWidevineLicensingService(module, serviceProvider.get());
  }

  public static MediaModule_Dagger_ProvideWidevineLicensingServiceFactory create(MediaModule_Dagger module, Provider<WidevineAvodLicensingService> serviceProvider) {
    return new MediaModule_Dagger_ProvideWidevineLicensingServiceFactory(module, serviceProvider);
  }

  /**
   * A null licensing service from the module raises NullPointerException with the message below.
   */
  public static WidevineLicensingService proxyProvideWidevineLicensingService(MediaModule_Dagger instance, WidevineAvodLicensingService service) {
    return Preconditions.checkNotNull(
        instance.provideWidevineLicensingService(service), "Cannot return null from a non-@Nullable @Provides method");
  }
}
