/*
 * Exposes the PlayReadyLicensingService binding, built by the module's
 * providePlayReadyLicensingService from a PlayReadyAvodLicensingService. get() calls
 * provideInstance, which pulls the service from serviceProvider, and the proxy method then
 * forwards it to the module and checks that the result is not null.
 */
package com.amazon.avod.media.guice;

import com.amazon.avod.drm.playready.PlayReadyLicensingService;
import com.amazon.avod.media.service.PlayReadyAvodLicensingService;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class MediaModule_Dagger_ProvidePlayReadyLicensingServiceFactory implements Factory<PlayReadyLicensingService> {
  private final MediaModule_Dagger module;

  private final Provider<PlayReadyAvodLicensingService> serviceProvider;

  public MediaModule_Dagger_ProvidePlayReadyLicensingServiceFactory(MediaModule_Dagger module, Provider<PlayReadyAvodLicensingService> serviceProvider) {
    this.module = module;
    this.serviceProvider = serviceProvider;
  }

  @Override
  public PlayReadyLicensingService get() {
    return provideInstance(module, serviceProvider);
  }

  /**
   * One serviceProvider lookup and one module call are made per get(); this class keeps no
   * instance.
   */
  public static PlayReadyLicensingService provideInstance(MediaModule_Dagger module, Provider<PlayReadyAvodLicensingService> serviceProvider) {
    return proxyProvidePlayReadyLicensingService(module, serviceProvider.get());
  }

  public static MediaModule_Dagger_ProvidePlayReadyLicensingServiceFactory create(MediaModule_Dagger module, Provider<PlayReadyAvodLicensingService> serviceProvider) {
    return new MediaModule_Dagger_ProvidePlayReadyLicensingServiceFactory(module, serviceProvider);
  }

  /**
   * Throws NullPointerException with the message below if the module returns null for the
   * licensing service.
   */
  public static PlayReadyLicensingService proxyProvidePlayReadyLicensingService(MediaModule_Dagger instance, PlayReadyAvodLicensingService service) {
    return Preconditions.checkNotNull(
        instance.providePlayReadyLicensingService(service), "Cannot return null from a non-@Nullable @Provides method");
  }
}
