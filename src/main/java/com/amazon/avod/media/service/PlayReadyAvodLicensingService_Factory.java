/*
 * Dagger factory for PlayReadyAvodLicensingService. Each get() builds a new service through the
 * injected constructor, using the evaluator the provider returns at that moment.
 */
package com.amazon.avod.media.service;

import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PlayReadyAvodLicensingService_Factory implements Factory<PlayReadyAvodLicensingService> {
  private final Provider<PlaybackSupportEvaluator> supportEvaluatorProvider;

  public PlayReadyAvodLicensingService_Factory(
      Provider<PlaybackSupportEvaluator> supportEvaluatorProvider) {
    this.supportEvaluatorProvider = supportEvaluatorProvider;
  }

  @Override
  public PlayReadyAvodLicensingService get() {
    return new PlayReadyAvodLicensingService(supportEvaluatorProvider.get());
  }

  /**
   * Static entry point that wraps the provider in a new factory.
   */
  public static Factory<PlayReadyAvodLicensingService> create(
      Provider<PlaybackSupportEvaluator> supportEvaluatorProvider) {
    return new PlayReadyAvodLicensingService_Factory(supportEvaluatorProvider);
  }
}
