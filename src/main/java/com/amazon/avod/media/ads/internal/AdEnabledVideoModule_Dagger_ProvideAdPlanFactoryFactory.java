/*
 * Supplies an AdPlanFactory by pulling an AdManagerBasedAdPlanFactory from its provider and
 * passing it to the module's provideAdPlanFactory on each get. A null result is rejected with a
 * NullPointerException.
 */
package com.amazon.avod.media.ads.internal;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class AdEnabledVideoModule_Dagger_ProvideAdPlanFactoryFactory implements Factory<AdPlanFactory> {
  private final AdEnabledVideoModule_Dagger module;

  private final Provider<AdManagerBasedAdPlanFactory> adPlanFactoryProvider;

  public AdEnabledVideoModule_Dagger_ProvideAdPlanFactoryFactory(AdEnabledVideoModule_Dagger module, Provider<AdManagerBasedAdPlanFactory> adPlanFactoryProvider) {
    this.module = module;
    this.adPlanFactoryProvider = adPlanFactoryProvider;
  }

  @Override
  public AdPlanFactory get() {
    // The provider is asked again on every call, so whether the same plan factory comes back
    // depends on how that provider is scoped.
    return Preconditions.checkNotNull(module.provideAdPlanFactory(adPlanFactoryProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static AdEnabledVideoModule_Dagger_ProvideAdPlanFactoryFactory create(AdEnabledVideoModule_Dagger module, Provider<AdManagerBasedAdPlanFactory> adPlanFactoryProvider) {
    return new AdEnabledVideoModule_Dagger_ProvideAdPlanFactoryFactory(module, adPlanFactoryProvider);
  }
}
