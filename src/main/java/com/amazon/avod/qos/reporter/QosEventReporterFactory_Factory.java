/*
 * Builds a QosEventReporterFactory for Dagger's injection graph. It holds three providers and, on
 * each get, takes one value from each and passes them to the constructor in the order context,
 * external devices, battery info.
 */
package com.amazon.avod.qos.reporter;

import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.platform.ExternalDevices;
import com.amazon.avod.playback.capability.BatteryInfoProvider;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Creates a {@link QosEventReporterFactory} for every get.
 */
public final class QosEventReporterFactory_Factory implements Factory<QosEventReporterFactory> {
  private final Provider<MediaSystemSharedContext> contextProvider;
  private final Provider<ExternalDevices> externalDevicesProvider;
  private final Provider<BatteryInfoProvider> batteryInfoProviderProvider;

  public QosEventReporterFactory_Factory(Provider<MediaSystemSharedContext> contextProvider,
      Provider<ExternalDevices> externalDevicesProvider,
      Provider<BatteryInfoProvider> batteryInfoProviderProvider) {
    this.contextProvider = contextProvider;
    this.externalDevicesProvider = externalDevicesProvider;
    this.batteryInfoProviderProvider = batteryInfoProviderProvider;
  }

  @Override
  public QosEventReporterFactory get() {
    // Nothing is cached here, so each call builds a new factory; whether its arguments are new
    // objects depends on the providers passed in.
    return new QosEventReporterFactory(contextProvider.get(), externalDevicesProvider.get(), batteryInfoProviderProvider.get());
  }

  /**
   * Static equivalent of the constructor. It does not check the providers for null, so a null
   * provider fails only when get is called.
   */
  public static QosEventReporterFactory_Factory create(Provider<MediaSystemSharedContext> contextProvider,
      Provider<ExternalDevices> externalDevicesProvider,
      Provider<BatteryInfoProvider> batteryInfoProviderProvider) {
    return new QosEventReporterFactory_Factory(contextProvider, externalDevicesProvider, batteryInfoProviderProvider);
  }
}
