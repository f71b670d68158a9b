/*
 * Supplies WidevineAvodLicensingService instances for dependency injection, taking the
 * PlaybackSupportEvaluator from a Provider.
 */
package com.amazon.avod.media.service;

import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class WidevineAvodLicensingService_Factory implements Factory<WidevineAvodLicensingService> {
  private final Provider<PlaybackSupportEvaluator> supportEvaluatorProvider;

  public WidevineAvodLicensingService_Factory(Provider<PlaybackSupportEvaluator> supportEvaluatorProvider) {
    this.supportEvaluatorProvider = supportEvaluatorProvider;
  }

  @Override
  public WidevineAvodLicensingService get() {
    // Each call asks the provider afresh and builds a new service; nothing is cached between
    // calls.
    return new WidevineAvodLicensingService(supportEvaluatorProvider.get());
  }

  public static Factory<WidevineAvodLicensingService> create(Provider<PlaybackSupportEvaluator> supportEvaluatorProvider) {
    return new WidevineAvodLicensingService_Factory(supportEvaluatorProvider);
  }
}
